/*
 * Callbacks for an ad's lifecycle: loaded, shown, clicked, closed, failed.
 */
package com.elvalia.crossstitch.ad;

public interface AdEventListener {

  void onAdLoaded();

  void onAdClosed();

  void onAdFailed();

  void onAdShown();

  void onAdClicked();
}
