/*
 * Shows a full-screen, title-less splash layout and closes itself after a fixed delay, with the
 * back button ignored until then.
 */
package com.elvalia.ads;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.elvalia.crossstitch.R;

public class AdSplashActivity extends Activity {

  /**
   * Duration of wait
   **/
  public static int splashDelay = 800;

  /**
   * Copied from splashDelay when the instance is built, so later changes to splashDelay only
   * affect splash screens created afterwards.
   */
  public int delayMillis = splashDelay;

  @Override
  public void onCreate(Bundle savedInstanceState) {

    // Window features must be requested before any content is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    super.onCreate(savedInstanceState);

    setContentView(R.layout.interstitial_splash_screen);

    /* Close this splash screen after the delay. */
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        finish();
      }
    }, delayMillis);

  }

  /**
   * Left empty so back cannot dismiss the splash early.
   */
  @Override
  public void onBackPressed() {
  }

}
