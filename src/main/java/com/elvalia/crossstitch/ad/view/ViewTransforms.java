/*
 * Thin static wrappers over View's scale, translation and rotation setters, which BannerManager
 * uses to reset and position the banner. Translations are in pixels, and rotation is in degrees
 * around the view's pivot.
 */
package com.elvalia.crossstitch.ad.view;

import android.view.View;

public class ViewTransforms {

    public static void applyScaleX(View view, float value) {
        view.setScaleX(value);
    }

    public static void applyScaleY(View view, float value) {
        view.setScaleY(value);
    }

    public static void applyTranslationX(View view, float value) {
        view.setTranslationX(value);
    }

    public static void applyTranslationY(View view, float value) {
        view.setTranslationY(value);
    }

    public static void applyRotation(View view, float value) {
        view.setRotation(value);
    }
}
