package com.elvalia.adlib;

import com.elvalia.crossstitch.R;

/**
 * Layouts of the ad screens.
 */
public final class LayoutResources {
    public static final int interstitial_splash_screen = R.layout.interstitial_splash_screen;
}
