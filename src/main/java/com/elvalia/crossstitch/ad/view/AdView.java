/*
 * A RelativeLayout that hosts a Google Mobile Ads banner and reloads it on a schedule. The
 * constructor sizes the layout to 320x50 dp in pixels and starts a one-shot thread that tries a
 * first load after one second. While the window is visible, a Timer reloads every 20 seconds after
 * a 5-second delay. Each load is posted to the main thread, requests a new ad on the inner banner
 * and makes sure that banner is the layout's only child.
 */
package com.elvalia.crossstitch.ad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.ad.agent.AdAgent;

import java.util.Timer;
import java.util.TimerTask;

public class AdView extends RelativeLayout {

    private static final String LOG_TAG = AdView.class.getSimpleName();
    private com.google.android.gms.ads.AdView admobView;
    private boolean initialized = false;
    private Context context;
    /**
     * The value is in milliseconds, and startTimer sets it again before using it.
     */
    private int refreshInterval = 20 * 1000;
    private Timer refreshTimer;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // AdSize.updateForDisplay must have set the density first, otherwise both sizes are 0. At
        // density 2.75 this gives 880x137 px, since 50*2.75=137.5 is truncated.
        int BANNER_WIDTH = (int) (AdSize.density * 320);
        int BANNER_HEIGHT = (int) (AdSize.density * 50);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(BANNER_WIDTH, BANNER_HEIGHT);
        params2.addRule(CENTER_HORIZONTAL);
        setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        this.setLayoutParams(params2);
        // If initAdmobView has not run by the time the thread checks, the thread returns and the
        // first load is left to the timer.
        scheduleFirstLoad();
    }

    public void initAdmobView() {
        admobView = new com.google.android.gms.ads.AdView(context);
        admobView.setAdUnitId(context.getString(R.string.admob_id));
        admobView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
        initialized = true;
    }

    private void scheduleFirstLoad() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    return;
                }
                try {
                    // An interrupted sleep is ignored, and the load goes ahead either way.
                    Thread.sleep(1000);
                } catch (Throwable e) {
                }
                loadNextAd();
            }
        }).start();
    }

    private void loadNextAd() {
        try {
            final ViewGroup adView = this;
            // This is called from worker and Timer threads, while view changes and SDK load calls
            // must happen on the main thread.
            AdAgent.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // getAdmobView also sends a new ad request, so every refresh fetches a new
                        // ad even when the banner is already attached.
                        View adChild = AdView.this.getAdmobView();
                        if (adChild != null) {
                            boolean hasChild = false;
                            // The banner is re-added only when it is not already a direct child,
                            // so routine refreshes leave the layout alone.
                            for (int i = 0; i < adView.getChildCount(); i++) {
                                if (adChild == adView.getChildAt(i)) {
                                    hasChild = true;
                                }
                            }
                            if (!hasChild) {
                                if (adChild.getParent() != null) {
                                    ((ViewGroup) adChild.getParent()).removeView(adChild);
                                }
                                // Clearing the layout first leaves the inner banner as its only
                                // child.
                                adView.removeAllViews();
                                adView.addView(adChild);
                            }
                        }
                    } catch (Throwable e) {
                        Log.e(LOG_TAG, "AdView loadNextAd e", e);
                    }
                }
            });
        } catch (Throwable e) {
            Log.e(LOG_TAG, "loadNextAd e", e);
        }
    }

    /**
     * Throws if initAdmobView was never called. The posted runnable catches and logs it.
     */
    private View getAdmobView() {
        AdRequest adRequest = new AdRequest.Builder().build();
        this.admobView.loadAd(adRequest);
        return admobView;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Refreshing runs only while the window is visible, and a hidden window stops it.
        if (visibility == View.VISIBLE) {
            try {
                startTimer();
            } catch (Throwable e) {
                Log.e(LOG_TAG, "error", e);
            }
        } else {
            stopTimer();
        }
    }

    private void startTimer() {
        // The null check stops repeated VISIBLE callbacks from starting a second timer.
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            refreshInterval = 20000;
            // The Timer waits 5000 ms before the first load and then runs every 20000 ms on its
            // own thread, which is why loadNextAd posts to the main handler.
            refreshTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    AdView.this.loadNextAd();
                }
            }, 5000, refreshInterval);
        }
    }

    private void stopTimer() {
        if (refreshTimer != null) {
            // A cancelled Timer cannot be rescheduled, so the field is cleared and the next start
            // creates a new one.
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

}
