/*
 * Placeholder under the editor that reserves room for the banner; showBanner takes the banner
 * height recorded in AppSettings and makes the view visible.
 */
package com.elvalia.crossstitch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.elvalia.crossstitch.util.AppSettings;

/**
 * The strip at the bottom of the editor that the banner ad covers. It stays gone until
 * showBanner, then takes the banner's height so the board is laid out above the banner.
 */
public class AdvBgView extends View {

    public AdvBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showBanner() {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Without layout params, or before a positive height is known, the view still becomes
        // visible but keeps the height from its layout file.
        if (params != null && AppSettings.adHeight > 0) {
            params.height = AppSettings.adHeight;
            setLayoutParams(params);
        }
        setVisibility(VISIBLE);
    }
}
