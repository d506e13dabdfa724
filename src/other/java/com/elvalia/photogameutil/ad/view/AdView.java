/*
 * Holds one Google Mobile Ads banner in a layout gravitated to the bottom centre. Loads start from
 * background threads and timers, but loadNextAd posts the view work to AdAgentState.handler.
 * getAdmobView creates the banner once, then starts a request and installs a new listener on every
 * call. On failure the listener steps through the unit ids from the string-array resource; after
 * the last one it waits 30 seconds and restarts from the first, and a successful load resets the
 * index to 0. Window visibility starts and stops a one-shot refresh timer.
 */
package com.elvalia.photogameutil.ad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.elvalia.photogameutil.ArrayResIds;
import com.elvalia.photogameutil.StringResIds;
import com.elvalia.photogameutil.ad.agent.AdAgentState;

import java.util.Timer;
import java.util.TimerTask;

public class AdView extends RelativeLayout {
    public static final String TAG = AdView.class.getSimpleName();
    /**
     * Checked by scheduleInitialLoad before its delayed first load, and it starts false.
     */
    public boolean attached = false;
    /**
     * Position in adUnitIds of the unit being requested. It is advanced on a load failure and
     * reset to 0 on success or once the list is used up.
     */
    public int adUnitIndex = 0;
    public Context adContext;
    public String []adUnitIds;
    public com.google.android.gms.ads.AdView adView;
    public Timer timer;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.adContext = context;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        // If this array is empty, getAdmobView falls back to the single admob_id string.
        adUnitIds = context.getResources().getStringArray(ArrayResIds.admob_banner_ids);
        scheduleInitialLoad();
    }

    private com.google.android.gms.ads.AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        DisplayMetrics outMetrics = adContext.getResources().getDisplayMetrics();

        float widthPixels = (float) outMetrics.widthPixels;
        float density = (float) outMetrics.density;

        // Gives the width in dp, e.g. 1080 px / 2.75 truncates to 392, and the SDK returns an
        // anchored adaptive size for the current orientation.
        int adWidth = (int) (widthPixels / density);

        // Get Adaptive ad size and return for setting on the ad view.
        return com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                adContext, adWidth);
    }

    private View getAdmobView(){
        // Made on the first load, sized to the screen, with the first unit id.
        if (adView == null) {
            adView = new com.google.android.gms.ads.AdView(adContext);
            adView.setAdSize(getAdSize());
            adView.setAdUnitId(adUnitIds.length > 0 ? adUnitIds[adUnitIndex] : adContext.getString(StringResIds.admob_id));
        }
        // A fresh request is built on every call, so each loadNextAd asks for a new ad on the same
        // banner view.
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        AdRequest adRequest;
        adRequest = adRequestBuilder.build();
        adView.loadAd(adRequest);
        // Set after loadAd and replaced on each call; every listener shares adUnitIndex through
        // the enclosing AdView.
        adView.setAdListener(new AdListener(){
            @Override
            public void onAdImpression() {
                super.onAdImpression();
                Log.e(TAG,"onAdImpression");
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                Log.e(TAG,"onAdClicked");
                adView.setAdUnitId(adUnitIds[adUnitIndex]);
                loadNextAd();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Log.e(TAG,"onAdClosed");
                adView.setAdUnitId(adUnitIds[adUnitIndex]);
                loadNextAd();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.e(TAG,"onAdFailedToLoad fetch next adUnit at "+(adUnitIndex+1));
                // With three ids, a failure at index 2 moves the index to 3, which equals the
                // length, so the list restarts at 0 after a 30 second pause.
                adUnitIndex++;
                if(adUnitIndex<adUnitIds.length){
                    adView.setAdUnitId(adUnitIds[adUnitIndex]);
                    loadNextAd();
                }else{
                    //ensure to fetch first adUnit again after 30 sec
                    if(adUnitIds.length>0){
                        adUnitIndex = 0;
                        adView.setAdUnitId(adUnitIds[adUnitIndex]);
                        // The wait runs on a plain thread so it does not block the handler's
                        // thread; loadNextAd then posts the view work back.
                        new Thread(()->{
                            try {
                                Thread.sleep(30000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            loadNextAd();
                        }).start();
                    }else{
                        adView.setAdUnitId(adContext.getString(StringResIds.admob_id));
                        new Thread(()->{
                            try {
                                Thread.sleep(30000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            loadNextAd();
                        }).start();
                    }
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.e(TAG,"onAdLoaded");
                // This way the next run of failures starts again from the first unit id.
                adUnitIndex = 0;
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Log.e(TAG,"onAdOpened");
            }
        });
        return adView;
    }
    public final void scheduleInitialLoad(){
        new Thread(new Runnable(){
            @Override
            public void run() {
                // The flag is read before the one second sleep, not after it.
                if(!attached)return;
                try{
                    Thread.sleep(1000);
                }catch(Throwable e){}
                loadNextAd();
            }
        }).start();
    }


    public final void loadNextAd(){
        try{
            final AdView container = this;
            // Creating the view, loading the ad and changing children are all posted to
            // AdAgentState.handler, so timer and background callers never touch views directly.
            AdAgentState.handler.post(new Runnable(){
                @Override
                public void run() {
                    try{
                        final View nextView = getAdmobView();
                        if(nextView==null)return;
                        // found stays null unless the banner is already a child. Only then is the
                        // banner detached from any other parent and made the sole child; otherwise
                        // the container is left as it is.
                        Boolean found = null;
                        for(int i=0;i<container.getChildCount();i++){
                            final View child = container.getChildAt(i);
                            if(nextView==child){
                                found=true;
                            }
                        }
                        if(found==null){
                            if(nextView.getParent()!=null){
                                ((ViewGroup)nextView.getParent()).removeView(nextView);
                            }
                            container.removeAllViews();
                            container.addView(nextView);
                        }
                    }catch(Throwable e){
                        Log.e(TAG,"AdView loadNextAd e",e);
                    }

                }
            });
        }catch(Throwable e){
            Log.e(TAG,"loadNextAd e",e);
        }
    }

    public final void startRefreshTimer(){
        if(timer==null){
            timer = new Timer();
            // Scheduled once after 5 seconds with no period, so each time the window becomes
            // visible there is one extra load, not a repeating refresh.
            timer.schedule(new TimerTask(){
                @Override
                public void run() {
                    loadNextAd();
                }
            }, 5000L);
        }
    }
    public final void stopRefreshTimer(){
        if(timer!=null){
            // Clearing the field lets the next visible event create a new Timer, because a
            // cancelled java.util.Timer cannot schedule again.
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        if(visibility==View.VISIBLE){
            try{
                startRefreshTimer();
            }catch(Throwable e){
                Log.e(TAG ,"error", e);
            }
        }else{
            stopRefreshTimer();
        }
    }
}
