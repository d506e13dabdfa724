/*
 * Works out banner size values from the display and reports the size of the content area.
 * updateForDisplay stores the screen density, which AdView uses for pixel sizes. It also sorts the
 * content width in dp into a 320, 468 or 728 class and sets a banner height of 50 or 90 dp in
 * pixels. The content getters read the current activity's content view, fall back to application
 * display metrics, and return 0 when neither is available.
 */
package com.elvalia.crossstitch.ad.view;

import android.content.Context;
import android.util.DisplayMetrics;

import com.elvalia.crossstitch.ad.agent.AdAgent;

public final class AdSize {

    public enum Size {
        ADSIZE_UNIT_320,
        ADSIZE_UNIT_468,
        ADSIZE_UNIT_728
    }

    private static Size currentSize = Size.ADSIZE_UNIT_320;
    private static int bannerHeight = 0;
    public static float density = 0f;

    public static void updateForDisplay(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        density = dm.density;
        // Before layout this width comes from the fallback. For example, 1080 px at density 3 is
        // 360 dp, which falls in the 320 class.
        int widthDp = (int) (getContentWidth() / density);
        if (widthDp >= 320 && widthDp < 468) {
            setCurrentSize(Size.ADSIZE_UNIT_320);
        } else if (widthDp >= 468 && widthDp < 728) {
            setCurrentSize(Size.ADSIZE_UNIT_468);
        } else if (widthDp >= 728) {
            setCurrentSize(Size.ADSIZE_UNIT_728);
        } else {
            // Widths under 320 dp, including 0 when nothing could be measured, also use the 320
            // class.
            setCurrentSize(Size.ADSIZE_UNIT_320);
        }
        int heightDp = (int) (dm.heightPixels / density);
        // For example, 1920 px at density 3 is 640 dp. That is at most 720, so the height is 50
        // dp, or 150 px.
        bannerHeight = (heightDp <= 720 ? 50 : 90);
        bannerHeight = (int) (bannerHeight * density);
    }

    private static void setCurrentSize(Size size) {
        currentSize = size;
    }

    public static int getContentWidth() {
        int width = 0;
        if (AdAgent.currentActivity != null) {
            // getWidth stays 0 until the content view has been laid out, and that triggers the
            // fallback below.
            width = AdAgent.currentActivity.findViewById(android.R.id.content).getWidth();
        }
        if (width <= 0) {
            if (AdAgent.application != null) {
                width = AdAgent.application.getResources().getDisplayMetrics().widthPixels;
            }
        }
        if (width <= 0) {
            return 0;
        }
        return width;
    }

    public static int getContentHeight() {
        int height = 0;

        if (AdAgent.currentActivity != null) {
            height = AdAgent.currentActivity.findViewById(android.R.id.content).getHeight();
        }
        if (height <= 0) {
            if (AdAgent.application != null) {
                height = AdAgent.application.getResources().getDisplayMetrics().heightPixels;
            }
        }
        if (height <= 0) {
            return 0;
        }
        return height;
    }
}
