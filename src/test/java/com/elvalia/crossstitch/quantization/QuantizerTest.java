/*
 * Checks Quantizer.quantize, which reads a source bitmap and fills a destination of the same size.
 * A many-coloured gradient must come out with the requested number of distinct colours, and a
 * picture already under the limit must keep its exact pixels.
 */
package com.elvalia.crossstitch.quantization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuantizerTest {

    /**
     * Visits every pixel and keeps each distinct ARGB value once, so the set size is the colour
     * count the assertions use.
     */
    private static Set<Integer> colours(Bitmap b) {
        Set<Integer> set = new HashSet<>();
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                set.add(b.getPixel(x, y));
            }
        }
        return set;
    }

    @Test
    public void keepsAtMostTheAskedColoursAndTheSize() {
        Bitmap src = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                // Every channel stays in range: x*6 reaches 234, y*8 reaches 232 and blue is taken
                // mod 256.
                src.setPixel(x, y, Color.rgb(x * 6, y * 8, (x * y) % 256));
            }
        }
        for (int max : new int[]{1, 8, 32}) {
            // A fresh destination for each limit, so no pixels carry over between the 1, 8 and 32
            // runs.
            Bitmap dest = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            Quantizer.quantize(src, dest, max);
            assertTrue(colours(dest).size() <= max);
            assertEquals(max, colours(dest).size());
        }
    }

    @Test
    public void aPictureWithFewerColoursKeepsThemExactly() {
        // Two colours against a limit of 8, with red repeated so both red pixels must keep the
        // same value.
        Bitmap src = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
        src.setPixel(0, 0, Color.RED);
        src.setPixel(1, 0, Color.BLUE);
        src.setPixel(2, 0, Color.RED);
        Bitmap dest = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
        Quantizer.quantize(src, dest, 8);
        assertEquals(Color.RED, dest.getPixel(0, 0));
        assertEquals(Color.BLUE, dest.getPixel(1, 0));
        assertEquals(Color.RED, dest.getPixel(2, 0));
    }
}
