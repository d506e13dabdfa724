/*
 * Holds the ad waterfalls and app-open mode deserialized by Gson from the "ad_config_v3" JSON; any
 * field missing from the JSON keeps its constructor default.
 */
package com.elvalia.adlib.model;

import com.google.gson.annotations.SerializedName;
import com.elvalia.adlib.AdUtil;

public class AdConfig {
    @SerializedName("interWf")
    private int[] interWf;

    @SerializedName("nativeWf")
    private int[] nativeWf;

    @SerializedName("appOpenNormalMode")
    private boolean appOpenNormalMode;


    /**
     * Gson uses this no-arg constructor, so absent keys keep AdUtil's shared default arrays, which
     * are assigned by reference rather than copied.
     */
    public AdConfig() {
        interWf = AdUtil.defaultInterWf;
        nativeWf = AdUtil.defaultNativeWf;
        appOpenNormalMode = false;
    }

    public int[] getInterWf() {
        return interWf;
    }

    public int[] getNativeWf() {
        return nativeWf;
    }

    public boolean isAppOpenNormalMode() {
        return appOpenNormalMode;
    }

    public void setAppOpenNormalMode(boolean appOpenNormalMode) {
        this.appOpenNormalMode = appOpenNormalMode;
    }

    public void setInterWf(int[] interWf) {
        this.interWf = interWf;
    }

    public void setNativeWf(int[] nativeWf) {
        this.nativeWf = nativeWf;
    }
}
