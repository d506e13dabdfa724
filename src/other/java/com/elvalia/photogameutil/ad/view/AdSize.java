/*
 * Works out a banner width class and a banner height in pixels from the screen and keeps both in
 * static fields for other code to read. Width comes from the activity's content view once it is
 * laid out, otherwise from the display metrics.
 */
package com.elvalia.photogameutil.ad.view;

import android.content.Context;
import android.util.DisplayMetrics;

import com.elvalia.photogameutil.ad.agent.AdAgentState;

public final class AdSize {
    public enum Size {
        ADSIZE_UNIT_320,
        ADSIZE_UNIT_468,
        ADSIZE_UNIT_728,
    }
    public static Size currentSize = Size.ADSIZE_UNIT_320;
    public static int bannerHeight = 0;
    public static float density = 0;

    /**
     * Returns 0 when AdAgentState has neither an activity nor an application.
     */
    public static int getScreenWidth(){
        int ret = 0;
        if(AdAgentState.currentActivity!=null){
            ret = AdAgentState.currentActivity.findViewById(android.R.id.content).getWidth();
        }
        // Fall back to the display width when the content view is not laid out yet
        if(ret<=0){
            if(AdAgentState.application!=null){
                ret = AdAgentState.application.getResources().getDisplayMetrics().widthPixels;
            }
        }
        if(ret>0){
            return ret;
        }
        return 0;
    }

    public static void configure(Context context){
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        density = dm.density;
        // Converts pixels to dp. For example, 1080 px at density 3.0 gives 360, which falls in the
        // 320 band, and a width of 0 also ends up in 320 through the final else.
        int width = (int) (getScreenWidth()/ density);
        if((width >= 320) && (width < 468))
        {
            setCurrentSize(Size.ADSIZE_UNIT_320);
        }
        else if((width >= 468) && (width < 728))
        {
            setCurrentSize(Size.ADSIZE_UNIT_468);
        }
        else if(width >= 728)
        {
            setCurrentSize(Size.ADSIZE_UNIT_728);
        }
        else
        {
            setCurrentSize(Size.ADSIZE_UNIT_320);
        }
        // Screens taller than 720 dp get a 90 dp banner and others get 50 dp, so 50 dp at density
        // 2.0 gives a bannerHeight of 100 px.
        int height = (int) (dm.heightPixels / density);
        int adHeight = 50;
        if(height>720){
            adHeight = 90;
        }
        bannerHeight = (int) (adHeight*density);
    }

    public static void setCurrentSize(Size currentSize) {
        AdSize.currentSize = currentSize;
    }
}
