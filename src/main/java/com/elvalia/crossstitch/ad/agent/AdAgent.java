/*
 * Wraps the Google Mobile Ads SDK behind static calls that share one current activity and one
 * event listener. initAds records the activity and sizes banners from its display. It then starts
 * the SDK with the app id from resources and gives the activity an overlay container through
 * BannerManager. The interstitial and rewarded loads each build a fresh ad, show it as soon as it
 * loads and pass SDK callbacks on to the listener. showBanner and hideBanner run on the UI thread
 * and hand the work to the BannerManager singleton.
 */
package com.elvalia.crossstitch.ad.agent;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.ad.AdEventListener;
import com.elvalia.crossstitch.ad.banner.BannerManager;
import com.elvalia.crossstitch.ad.view.AdSize;
import com.elvalia.crossstitch.util.AppSettings;

public class AdAgent {
    /**
     * One listener serves both the interstitial and the rewarded flows, and setListener replaces
     * it. While it is null, every callback below is dropped.
     */
    public static AdEventListener listener;
    /**
     * Only initAds sets this. loadInterstitial and loadRewardedAd dereference it, so initAds must
     * run first. AdSize also reads it to measure the content area.
     */
    public static Activity currentActivity;
    /**
     * AdSize uses this for display metrics when the content view has no size yet. A null value
     * skips that fallback.
     */
    public static Application application;
    /**
     * AdView posts its view and load work here from its worker and Timer threads.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void init() {
    }

    public static void initAds(Activity activity) {
        // Any Throwable is swallowed so ad setup cannot crash the host activity. Steps after a
        // failing one are skipped: if SDK initialization throws, no banner container is added.
        try {
            init();
            currentActivity = activity;
            // This has to run before a banner is created, because the AdView constructor sizes
            // itself from AdSize.density.
            AdSize.updateForDisplay(activity);
            MobileAds.initialize(activity, activity.getString(R.string.admob_app_id));
            // showBanner needs this container, since BannerManager.show finds it by the activity's
            // hashCode.
            BannerManager.addContainer(activity);
        } catch (Throwable ignore) {
        }
    }

    public static void removeBanner(Activity activity) {
        try {
            // This drops the activity's overlay and its map entry, so the manager no longer
            // references a finished activity.
            BannerManager.removeContainer(activity);
        } catch (Throwable ignore) {
        }
    }

    public static void loadInterstitial(final String location, int minSeconds) {
        // A new interstitial is built on every call and nothing is cached, so each call makes its
        // own request.
        final InterstitialAd mInterstitialAd = new InterstitialAd(currentActivity);
        mInterstitialAd.setAdUnitId(currentActivity.getString(R.string.interstital_ad_id));

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if (listener != null) listener.onAdFailed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (listener != null) listener.onAdClosed();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The ad is shown the moment it loads instead of being held for later.
                mInterstitialAd.show();
                if (listener != null) listener.onAdLoaded();
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                if (listener != null) listener.onAdShown();
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    public static boolean isAdEnabled(String location) {
        return true;
    }

    public static void loadRewardedAd() {

        final RewardedVideoAd rewardedAd = MobileAds.getRewardedVideoAdInstance(currentActivity);
        // Each call installs a new listener on the instance returned by the SDK.
        rewardedAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                // As with the interstitial, the ad plays as soon as it has loaded.
                rewardedAd.show();
                if (listener != null) listener.onAdLoaded();

            }

            @Override
            public void onRewardedVideoAdOpened() {

            }

            @Override
            public void onRewardedVideoStarted() {

            }

            @Override
            public void onRewardedVideoAdClosed() {
                if (listener != null) listener.onAdFailed();

            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                if (listener != null) listener.onAdClicked();
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                if (listener != null) listener.onAdShown();
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {
                if (listener != null) listener.onAdClosed();
            }
        });


        Log.i(AdAgent.class.getSimpleName(), "ad requested");
        AdRequest adRequest = new AdRequest.Builder().build();
        // The load is asynchronous, and results arrive only through the listener set above.
        rewardedAd.loadAd(currentActivity.getString(R.string.rewarded_ad_id), adRequest);
    }

    public static boolean isAdReady() {
        return true;
    }

    public static void setListener(AdEventListener adEventListener) {
        listener = adEventListener;
    }

    public static void setUseContentView(boolean useContentView) {
        // addContainer reads this when it picks a parent view, so it only affects containers
        // created after the call.
        AppSettings.useContentView = useContentView;
    }

    /**
     * BannerManager.show compares the gravity against Gravity.BOTTOM to pick the bottom placement.
     * The work is posted to the UI thread because it changes the view tree.
     */
    public static void showBanner(final Activity activity) {
        // runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise. A failure is logged, not rethrown.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    BannerManager.getInstance().show(activity, Gravity.BOTTOM);
                } catch (Throwable e) {
                    Log.e("AdsAgent", "showBanner error", e);
                }
            }
        });
    }

    public static void hideBanner(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No catch is needed here, because hide swallows its own errors.
                BannerManager.getInstance().hide(activity);
            }
        });
    }
}
