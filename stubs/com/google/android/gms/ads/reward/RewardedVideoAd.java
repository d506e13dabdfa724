// Stand-in for the Google Mobile Ads SDK (see MobileAds): loadAd reports loaded; show plays nothing
// and reports opened, started, rewarded and closed in that order.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) listener.onRewardedVideoAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        final RewardedVideoAdListener l = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (l == null) return;
                l.onRewardedVideoAdOpened();
                l.onRewardedVideoStarted();
                // The reward is always type coins, amount 1; the library's comes from the ad
                // unit's settings.
                l.onRewarded(new RewardItem("coins", 1));
                l.onRewardedVideoAdClosed();
            }
        });
    }
}
