/*
 * Reduces a bitmap to a small palette by median cut. process keeps a list of boxes, each an array
 * of pixel indexes, and uses range to pick the box and channel to cut and sortByChannel to order
 * that box before halving it. Finally it paints each index with its box's mean colour, writing
 * into one output array.
 */
package com.elvalia.crossstitch.quantization;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class Quantizer {

    /**
     * A maxColors of 1 or less skips the splitting loop, so dest is filled with the single mean
     * colour of the whole image.
     */
    public static void quantize(Bitmap src, Bitmap dest, int maxColors) {
        process(src, dest, maxColors);
    }

    /**
     * Median cut: the picture's colours are split into at most maxColors boxes, each time cutting
     * the box with the widest channel range at its median; every pixel of dest, which must have
     * src's size, becomes the mean colour of its box.
     */
    private static void process(Bitmap src, Bitmap dest, int maxColors) {
        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);
        List<int[]> boxes = new ArrayList<>(); // each box: indexes into pixels
        int[] all = new int[pixels.length];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        boxes.add(all);
        // Each pass removes one box and adds two, so the loop stops at maxColors boxes, or earlier
        // once no box can be split.
        while (boxes.size() < maxColors) {
            int widest = -1;
            int widestChannel = 0;
            int widestRange = 0;
            for (int b = 0; b < boxes.size(); b++) {
                for (int channel = 0; channel < 3; channel++) {
                    int range = range(pixels, boxes.get(b), channel);
                    // The strict comparison never selects a zero range. On ties the earliest box
                    // wins, and within a box red wins over green and green over blue.
                    if (range > widestRange) {
                        widestRange = range;
                        widest = b;
                        widestChannel = channel;
                    }
                }
            }
            if (widest < 0) {
                break; // every box holds a single colour
            }
            int[] box = boxes.remove(widest);
            sortByChannel(pixels, box, widestChannel);
            // A box of 5 indexes splits into low 2 and high 3. Only boxes of 2 or more get here,
            // so neither half is empty.
            int half = box.length / 2;
            int[] low = new int[half];
            int[] high = new int[box.length - half];
            System.arraycopy(box, 0, low, 0, half);
            System.arraycopy(box, half, high, 0, high.length);
            boxes.add(low);
            boxes.add(high);
        }
        int[] out = new int[pixels.length];
        for (int[] box : boxes) {
            // Only an empty image leaves an empty box, and skipping it avoids dividing by zero.
            if (box.length == 0) {
                continue;
            }
            long r = 0, g = 0, b = 0;
            for (int i : box) {
                r += (pixels[i] >> 16) & 0xFF;
                g += (pixels[i] >> 8) & 0xFF;
                b += pixels[i] & 0xFF;
            }
            // Alpha is forced to opaque and the means are truncated, so red values 10 and 11
            // average to 10.
            int mean = 0xFF000000 | (int) (r / box.length) << 16 | (int) (g / box.length) << 8 | (int) (b / box.length);
            for (int i : box) {
                out[i] = mean;
            }
        }
        dest.setPixels(out, 0, width, 0, 0, width, height);
    }

    /**
     * Channel 0 shifts by 16 (red), 1 by 8 (green) and 2 by 0 (blue).
     */
    private static int channel(int color, int channel) {
        return (color >> (16 - 8 * channel)) & 0xFF;
    }

    private static int range(int[] pixels, int[] box, int channel) {
        int min = 255, max = 0;
        for (int i : box) {
            int v = channel(pixels[i], channel);
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        // For an empty box min and max never move, and without this guard it would report -255.
        return box.length < 2 ? 0 : max - min;
    }

    private static void sortByChannel(int[] pixels, int[] box, final int channel) {
        // counting sort by the channel's value keeps the split stable and linear
        int[] counts = new int[257];
        for (int i : box) {
            counts[channel(pixels[i], channel) + 1]++;
        }
        for (int v = 1; v < counts.length; v++) {
            counts[v] += counts[v - 1];
        }
        int[] sorted = new int[box.length];
        for (int i : box) {
            sorted[counts[channel(pixels[i], channel)]++] = i;
        }
        System.arraycopy(sorted, 0, box, 0, box.length);
    }
}
