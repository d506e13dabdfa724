/*
 * Observer type whose only content is a fixed list of four dimension resource ids for native ad
 * images.
 */
package com.elvalia.adlib;

import androidx.lifecycle.LifecycleObserver;

public class AdNativeDialog implements LifecycleObserver {
    private static final int[] imageExtraDimenIds = new int[]{
            R.dimen.admob_native_ad_image_extra_dimen_1,
            R.dimen.admob_native_ad_image_extra_dimen_2,
            R.dimen.admob_native_ad_image_extra_dimen_3,
            R.dimen.admob_native_ad_image_extra_dimen_4,
    };
}
