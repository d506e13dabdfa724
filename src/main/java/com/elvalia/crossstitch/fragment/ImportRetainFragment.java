/*
 * Holds the import screen's data across configuration changes. The screen writes everything in one
 * saveState call and reads it back through the getters. Until saveState runs, the bitmaps are
 * null, the numbers are 0 and the flag is false.
 */
package com.elvalia.crossstitch.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Headless fragment kept across recreation: the picture being imported and the slider state of the
 * import screen.
 */
public class ImportRetainFragment extends Fragment {

    private Bitmap sourceBitmap;
    private Bitmap scaledBitmap;
    private float minScale;
    private float maxScale;
    private float currentScale;
    private int colorCount;
    /**
     * Kept apart from currentScale and colorCount, so the screen can hold a second pair of these
     * values.
     */
    private float lastScale;
    private int lastColorCount;
    private boolean spendAfterPurchase;
    private Bitmap pixelBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is not destroyed with the activity on a configuration change, so the
        // fields, bitmaps included, survive without going through a Bundle.
        setRetainInstance(true);
    }

    /**
     * Replaces every field at once. The bitmaps are kept by reference, so the caller must not
     * recycle them while they are stored here.
     */
    public void saveState(Bitmap sourceBitmap, Bitmap scaledBitmap, float minScale, float maxScale, float currentScale,
                          int colorCount, float lastScale, int lastColorCount, boolean spendAfterPurchase, Bitmap pixelBitmap) {
        this.sourceBitmap = sourceBitmap;
        this.scaledBitmap = scaledBitmap;
        this.minScale = minScale;
        this.maxScale = maxScale;
        this.currentScale = currentScale;
        this.colorCount = colorCount;
        this.lastScale = lastScale;
        this.lastColorCount = lastColorCount;
        this.spendAfterPurchase = spendAfterPurchase;
        this.pixelBitmap = pixelBitmap;
    }

    public Bitmap getSourceBitmap() {
        return sourceBitmap;
    }

    public Bitmap getScaledBitmap() {
        return scaledBitmap;
    }

    public float getMinScale() {
        return minScale;
    }

    public float getMaxScale() {
        return maxScale;
    }

    public float getCurrentScale() {
        return currentScale;
    }

    public int getColorCount() {
        return colorCount;
    }

    public float getLastScale() {
        return lastScale;
    }

    public int getLastColorCount() {
        return lastColorCount;
    }

    public boolean isSpendAfterPurchase() {
        return spendAfterPurchase;
    }

    public Bitmap getPixelBitmap() {
        return pixelBitmap;
    }
}
