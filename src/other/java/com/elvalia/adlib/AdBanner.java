/*
 * Shows an adaptive anchored banner inside a FrameLayout of an activity and cycles through a list
 * of ad unit ids when loads fail. The constructor finds the container and records the start time,
 * then setup registers for lifecycle events, resolves the id strings, sizes the banner from the
 * screen width and loads it unless the user is ad-free. Each loadAd call builds a fresh AdView
 * whose listener either logs the load and shrinks an oversized frame, or moves to the next id.
 * After eight failed requests the index and count reset and a reload is posted 15 seconds later,
 * at most twice. The handler and ad view are shared state that onDestroy tears down.
 */
package com.elvalia.adlib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.elvalia.eligibility.AdEligibilityChecker;

import java.lang.ref.WeakReference;
import java.util.Random;

public class AdBanner implements LifecycleObserver {
    /**
     * Default ad unit id string resources in request order: index 0 is tried first and each
     * failure moves one step down, wrapping back to 0.
     */
    private static final int[] adUnitIdRes = new int[]{
            R.string.banner_ad_id_highest,
            R.string.banner_ad_id_high,
            R.string.banner_ad_id_manual_hm,
            R.string.banner_ad_id_manual_hm2,
            R.string.banner_ad_id_mid,
            R.string.banner_ad_id_manual_ml,
            R.string.banner_ad_id_manual_ml2,
            R.string.banner_ad_id_low
    };

    /**
     * Seven rows, one picked by AdUtil.getDayIndex, each holding a pair that replaces entries 0
     * and 1 of adUnitIdRes; getDayIndex must return 0 to 6 for these rows.
     */
    private static final int[][] groupATestIds = new int[][] {
            {R.string.banner_day_test_a_1_highest, R.string.banner_day_test_a_1_high},
            {R.string.banner_day_test_a_2_highest, R.string.banner_day_test_a_2_high},
            {R.string.banner_day_test_a_3_highest, R.string.banner_day_test_a_3_high},
            {R.string.banner_day_test_a_4_highest, R.string.banner_day_test_a_4_high},
            {R.string.banner_day_test_a_5_highest, R.string.banner_day_test_a_5_high},
            {R.string.banner_day_test_a_6_highest, R.string.banner_day_test_a_6_high},
            {R.string.banner_day_test_a_7_highest, R.string.banner_day_test_a_7_high},
    };

    /**
     * Same layout as groupATestIds, used when the stored group is GROUP_B.
     */
    private static final int[][] groupBTestIds = new int[][] {
            {R.string.banner_day_test_b_1_highest, R.string.banner_day_test_b_1_high},
            {R.string.banner_day_test_b_2_highest, R.string.banner_day_test_b_2_high},
            {R.string.banner_day_test_b_3_highest, R.string.banner_day_test_b_3_high},
            {R.string.banner_day_test_b_4_highest, R.string.banner_day_test_b_4_high},
            {R.string.banner_day_test_b_5_highest, R.string.banner_day_test_b_5_high},
            {R.string.banner_day_test_b_6_highest, R.string.banner_day_test_b_6_high},
            {R.string.banner_day_test_b_7_highest, R.string.banner_day_test_b_7_high},
    };

    /**
     * Same layout as groupATestIds, used when the stored group is GROUP_C.
     */
    private static final int[][] groupCTestIds = new int[][] {
            {R.string.banner_day_test_c_1_highest, R.string.banner_day_test_c_1_high},
            {R.string.banner_day_test_c_2_highest, R.string.banner_day_test_c_2_high},
            {R.string.banner_day_test_c_3_highest, R.string.banner_day_test_c_3_high},
            {R.string.banner_day_test_c_4_highest, R.string.banner_day_test_c_4_high},
            {R.string.banner_day_test_c_5_highest, R.string.banner_day_test_c_5_high},
            {R.string.banner_day_test_c_6_highest, R.string.banner_day_test_c_6_high},
            {R.string.banner_day_test_c_7_highest, R.string.banner_day_test_c_7_high},
    };


    /**
     * Failed requests since the last reset; once it reaches 8 the next failure starts the
     * delayed-reload branch.
     */
    private int bannerFailCount = 0;
    /**
     * Delayed reloads posted so far; it is never reset, so at most two are posted over the
     * object's life.
     */
    private int reloadCount = 0;
    private Handler handler;
    private Runnable reloadRunnable;
    /**
     * Holds the construction time until the first successful load, then briefly the elapsed
     * milliseconds, then 0.
     */
    private long requestStartTime;

    private int adUnitIndex = 0;
    /**
     * Index captured when a request is built, so the load and impression logs report the unit that
     * was actually requested.
     */
    private int loadedAdUnitIndex;

    private String[] adUnitIds;
    private FrameLayout container;
    private AdView adView;
    private AdSize adSize;

    /**
     * With a null activity only the handler is set, so onDestroy can still run without error, but
     * no observer is registered and nothing loads.
     */
    public AdBanner(final AppCompatActivity activity, final int frameId) {
        handler = new Handler();

        if (activity == null) {
            return;
        }

        final WeakReference<AppCompatActivity> activityWeakReference = new WeakReference<>(activity);

        container = activityWeakReference.get().findViewById(frameId);
        if (container != null) {
            container.bringToFront();
        }

        requestStartTime = System.currentTimeMillis();

        setup(activityWeakReference.get());
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void onDestroy() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        destroyAdView();
    }

    /**
     * Registers this object with the activity lifecycle, so ON_DESTROY reaches onDestroy.
     */
    private void setup(final AppCompatActivity activity) {
        activity.getLifecycle().addObserver(this);

        final WeakReference<AppCompatActivity> activityWeakReference = new WeakReference<>(activity);
        final Activity mActivity = activityWeakReference.get();

        adUnitIds = getAdUnitIds(mActivity);

        final Display display = activityWeakReference.get().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // Width in dp, as the adaptive size expects: 1080 px at density 2.625 gives 411.
        int adWidth = (int) (widthPixels / density);

        adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activityWeakReference.get(), adWidth);

        // Ad-free users get no request; reloadRunnable is still assigned, but only a failure
        // callback posts it.
        if (!AdEligibilityChecker.isAdFree(activityWeakReference.get())) {
            loadAd(activityWeakReference.get());
        }

        reloadRunnable = () -> reloadAd(activityWeakReference);
    }

    private void reloadAd(WeakReference<AppCompatActivity> activityWeakReference) {
        loadAd(activityWeakReference.get());
    }

    /**
     * Each attempt destroys the previous AdView and builds a new one; it returns early when the
     * activity is gone, no ids were resolved, or the container was not found.
     */
    private void loadAd(final Activity activity) {
        Log.e("BannerHelper", "loadAd");

        final WeakReference<Activity> activityWeakReference = new WeakReference<>(activity);

        destroyAdView();

        if (activityWeakReference.get() == null) {
            return;
        }

        if (adUnitIds == null || adUnitIds.length == 0 || container == null) {
            return;
        }

        adView = new AdView(activityWeakReference.get());
        adView.setAdSize(adSize);

        // Drops the previous, now destroyed, view so the container holds only the new banner.
        container.removeAllViews();
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        container.addView(adView, layoutParams);
        loadedAdUnitIndex = adUnitIndex;

        AdRequest adRequest =
                new AdRequest.Builder()
                        .build();

        // An empty id resource falls back to R.string.admob_id. The id is set once, as the ad view
        // takes no second one.
        String adMobPlacementId = adUnitIds[adUnitIndex];
        if (adMobPlacementId == null || adMobPlacementId.isEmpty()) {
            adMobPlacementId = activityWeakReference.get().getString(R.string.admob_id);
        }
        adView.setAdUnitId(adMobPlacementId);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.e("BannerHelper", "onAdLoaded ");

                // Only the first load after construction sees a non-zero start and reports real
                // elapsed time, including any failed attempts before it; later loads report -1
                // because the value is reset to 0 below.
                if (requestStartTime != 0) {
                    requestStartTime = System.currentTimeMillis() - requestStartTime;
                }
                else {
                    requestStartTime = -1;
                }

                // Falls back to the literal text "null" when no response info is available.
                String adapterName =
                        (adView == null || adView.getResponseInfo() == null) ? "null" : adView.getResponseInfo().getMediationAdapterClassName();

                // The frame height is checked only after the first pre-draw of the banner, plus a
                // 700 ms delay.
                runAfterPreDraw(adView, () -> adjustFrameHeight(activityWeakReference));

                AdUtil.logAdLoaded(activityWeakReference.get(),
                        "banner",
                        0f,
                        activityWeakReference.get().getClass().getSimpleName(),
                        loadedAdUnitIndex,
                        requestStartTime,
                        adapterName);

                requestStartTime = 0;
            }

            // Example: an adaptive height of 150 px gives a threshold of 285 px, so a 300 px frame
            // is forced to 150 px, while a 280 px frame is left as is.
            private void adjustFrameHeight(WeakReference<Activity> activityWeakReference) {
                if (adView != null) {
                    Log.e("BannerHelper", "runJustBeforeBeingDrawn banner ad height = " + adView.getHeight());
                }
                if (container != null) {
                    Log.e("BannerHelper", "runJustBeforeBeingDrawn frame ad height = " + container.getHeight());
                }

                int adaptiveBannerHeight = adSize.getHeightInPixels(activityWeakReference.get());

                Log.e("BannerHelper", "ADAPTIVE_BANNER " + adaptiveBannerHeight);

                // Shrink the frame back when it grew well past the adaptive banner height
                if (adaptiveBannerHeight > 0 && container != null && container.getHeight() > adaptiveBannerHeight * 1.9f) {
                    ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
                    layoutParams.height = adaptiveBannerHeight;
                    container.setLayoutParams(layoutParams);
                    Log.e("BannerHelper", "forced the height");
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Log.e("BannerHelper", "onAdFailedToLoad " + adError.toString());
                Log.e("BannerHelper", "bannerFailCount " + bannerFailCount);

                // Try the next ad unit; after 8 failures retry from the first one later, at most twice
                if (bannerFailCount < 8) {
                    // Trace with 8 ids starting at index 0: failures at indices 0 to 7 raise the
                    // count from 0 to 8 and wrap back to index 0, so index 0 is requested twice
                    // and the ninth failure falls into the else branch.
                    adUnitIndex = (adUnitIndex + 1) % adUnitIds.length;

                    loadAd(activityWeakReference.get());
                    bannerFailCount++;
                }
                else {
                    Log.e("BannerHelper", "banner will be requested again after 15 seconds");

                    // Resets so the delayed reload starts again from the first unit with a fresh
                    // failure budget.
                    adUnitIndex = 0;
                    bannerFailCount = 0;

                    if (reloadCount < 2) {
                        reloadCount++;

                        // Posted on the shared handler, so onDestroy cancels it if the activity is
                        // destroyed first.
                        handler.postDelayed(reloadRunnable, 15000);
                    }
                }
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();

                Log.e("BannerHelper", "onAdImpression");

                String adapterName =
                        (adView == null || adView.getResponseInfo() == null) ? "null" : adView.getResponseInfo().getMediationAdapterClassName();

                // Reports the same unit index and adapter name as the load log, with the value
                // argument fixed at 0.
                AdUtil.logAdImpression(activityWeakReference.get(), "banner", 0f,
                        activityWeakReference.get().getClass().getSimpleName(),
                        loadedAdUnitIndex,
                        adapterName,
                        0);
            }
        });

        adView.loadAd(adRequest);
    }

    /**
     * Keeps the adView reference after destroying it; the next loadAd replaces it with a new view.
     */
    public void destroyAdView() {
        if (adView != null) {
            adView.removeAllViews();
            adView.destroy();
        }
    }

    /**
     * Runs action once, 700 ms after the first pre-draw of target. The delay is posted on a new
     * Handler, not the banner's handler, so onDestroy does not cancel it.
     */
    private static void runAfterPreDraw(final View target, final Runnable action) {

        ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (target != null && action != null) {
                    // Removing the listener on its first call keeps the action from being
                    // scheduled on every later frame.
                    target.getViewTreeObserver().removeOnPreDrawListener(this);
                    new Handler().postDelayed(action, 700);
                }
                // Returning true lets the current frame draw normally.
                return true;
            }
        };

        if (target != null && target.getViewTreeObserver() != null) {
            target.getViewTreeObserver().addOnPreDrawListener(listener);
        }
    }

    /**
     * Returns the default id list unless the banner_day_test flag is on. In that case the user is
     * placed in a group once, the choice is stored under "banner_group_key", and every later
     * launch reuses it.
     */
    private String[] getAdUnitIds(Activity activity) {
        final WeakReference<Activity> activityWeakReference = new WeakReference<>(activity);

        int[] requestedAdIds = adUnitIdRes;

	    if (activityWeakReference.get().getResources().getBoolean(R.bool.banner_day_test)) {
		    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activityWeakReference.get());
		    int admobtestGroup = sharedPref.getInt("banner_group_key", AdUtil.AdMobDayGroup.NOT_SET.getValue());
		    // A missing key reads as NOT_SET's value; any stored value at or below zero triggers a
		    // new draw.
		    if (admobtestGroup <= 0) {
			    Random random = new Random();
			    // nextInt(3) returns 0 to 2, so the group value is 1, 2 or 3.
			    admobtestGroup = random.nextInt(3) + 1;

			    SharedPreferences.Editor editor = sharedPref.edit();
			    editor.putInt("banner_group_key", admobtestGroup);
			    editor.apply();
		    }

		    requestedAdIds = getGroupAdIds(AdUtil.AdMobDayGroup.fromValue(admobtestGroup));

		    Log.e("BannerHelper", "banner admobtestGroup " + admobtestGroup);
	    }

	    // Resolves each resource id to its string, keeping the order used for failover.
	    String[] adUnitIds = new String[requestedAdIds.length];

        for (int i = 0; i < requestedAdIds.length; i++) {
            adUnitIds[i] = activityWeakReference.get().getString(requestedAdIds[i]);
        }

        return adUnitIds;
    }

    /**
     * Copies the static defaults so the shared array is never modified, then replaces the first
     * two entries with the day's pair for the group. Any group other than A, B or C keeps the
     * defaults.
     */
    private static int[] getGroupAdIds(AdUtil.AdMobDayGroup admobtestGroup) {
        int groupIndex = AdUtil.getDayIndex(admobtestGroup);

        int[] adIds = new int[adUnitIdRes.length];
        System.arraycopy(adUnitIdRes, 0, adIds, 0, adUnitIdRes.length);

        if (admobtestGroup == AdUtil.AdMobDayGroup.GROUP_A) {
            adIds[0] = groupATestIds[groupIndex][0];
            adIds[1] = groupATestIds[groupIndex][1];
        }
        else if (admobtestGroup == AdUtil.AdMobDayGroup.GROUP_B) {
            adIds[0] = groupBTestIds[groupIndex][0];
            adIds[1] = groupBTestIds[groupIndex][1];
        }
        else if (admobtestGroup == AdUtil.AdMobDayGroup.GROUP_C) {
            adIds[0] = groupCTestIds[groupIndex][0];
            adIds[1] = groupCTestIds[groupIndex][1];
        }

        return adIds;
    }
}
