/*
 * Handles a click on the ad activity's close control by running an activity helper, then the close
 * step on its k field, logging any exception.
 */
package com.inmobi.ads.rendering;

import android.view.View;

import com.inmobi.media.gw;

final class CloseClickListener implements View.OnClickListener {

    final InMobiAdActivity activity;

    CloseClickListener(InMobiAdActivity inMobiAdActivity) {
        this.activity = inMobiAdActivity;
    }

    @Override
    public final void onClick(View view) {
        InMobiAdActivity.access$10900(this.activity);
        // Exceptions are caught so a failed close request is only logged and never escapes
        // onClick.
        try {
            this.activity.k.b();
        } catch (Exception unused) {
            String tag = InMobiAdActivity.g;
            gw.a((byte) 2, "InMobi", "SDK encountered unexpected error in processing close request");
        }
    }
}
