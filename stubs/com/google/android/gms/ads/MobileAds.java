// Stand-in for the Google Mobile Ads SDK (old API, as the app calls it): ads "load", show, close and
// reward through their listeners on the main thread; nothing is fetched and nothing is shown beyond a
// plain placeholder.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    private static RewardedVideoAd rewardedVideoAd;

    /**
     * Does nothing here, unlike the library, which starts the SDK with the app ID.
     */
    public static void initialize(Context context, String applicationCode) {
    }

    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (rewardedVideoAd == null) {
            rewardedVideoAd = new RewardedVideoAd();
        }
        return rewardedVideoAd;
    }
}
