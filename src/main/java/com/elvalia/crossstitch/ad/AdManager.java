/*
 * Static facade over the ad layer. Banner, interstitial, rewarded-ad and listener calls go
 * straight to AdAgent, and native ad lists come from CrossPromoProvider. It keeps no state of its
 * own, and setApplication writes the Application into AdAgent's static field.
 */
package com.elvalia.crossstitch.ad;

import android.app.Activity;
import android.app.Application;

import com.elvalia.crossstitch.ad.agent.AdAgent;
import com.elvalia.crossstitch.ad.agent.CrossPromoProvider;

import java.util.List;

public class AdManager {

  public static void setApplication(Application application) {
    AdAgent.application = application;
  }

  public static void initAds(Activity activity) {
    AdAgent.initAds(activity);
  }

  public static void hideBanner(Activity activity) {
    AdAgent.hideBanner(activity);
  }

  public static void showBanner(Activity activity) {
    AdAgent.showBanner(activity);
  }

  /**
   * Forwards to AdAgent.loadRewardedAd; no display call is made here.
   */
  public static void showAd() {
    AdAgent.loadRewardedAd();
  }

  public static void showAdWithDelay(String name, int minSeconds) {
    AdAgent.loadInterstitial(name, minSeconds);
  }

  public static boolean isAdReady() {
    return AdAgent.isAdReady();
  }

  /**
   * Answers through AdAgent.isAdEnabled for the given name.
   */
  public static boolean isAdLoaded(String name) {
    return AdAgent.isAdEnabled(name);
  }

  /**
   * Same as showAdWithDelay(name, 0), which loads an interstitial with a minimum of zero seconds.
   */
  public static void showInterstitial(Activity activity, String name) {
    showAdWithDelay(name, 0);
  }

  public static void removeBanner(Activity activity) {
    AdAgent.removeBanner(activity);
  }

  public static void setAdListener(AdEventListener listener) {
    AdAgent.setListener(listener);
  }

  public static List<AdInfo> loadNativeAds(String name, int sizeDp) {
    return CrossPromoProvider.getPromoItems(name, sizeDp);
  }

  public static void setUseContentView(boolean enabled) {
    AdAgent.setUseContentView(enabled);
  }
}
