/*
 * Process-wide mutable state read by many screens, DialogChecker among them. Fields without an
 * initializer start as 0, false or null until they are filled. inviteLimit is copied from
 * inviteCoinsPerUser when the class loads, so a later change to inviteCoinsPerUser does not change
 * inviteLimit.
 */
package com.elvalia.crossstitch.util;

import android.view.Gravity;

/**
 * The app's settings as static fields. AppInitializer fills most of them from prefs at start-up;
 * the rest keep the values given here.
 */
public class AppSettings {

    public static String packageName;
    public static boolean ready;

    // version data
    public static String channel;
    public static int currentVersion;
    public static int firstVersion;
    public static int versionCode;

    // purchases (prefs "subscribe_user", "vip_user", "gift")
    public static boolean isSubscribed;
    public static boolean isVip;
    /**
     * DialogChecker shows its promotion only when this is true and giftSku is not null.
     */
    public static boolean giftEnabled;
    public static String giftName;
    public static String giftSku;
    public static int giftCoins;
    public static int giftImports;
    public static int giftClears;
    /** The subscription is offered (coin store row, unlock dialog). */
    public static boolean subscriptionEnabled = true;
    /** Shows the subscription as the coin store's banner instead of a row. */
    public static boolean subHeaderEnabled = false;
    public static int importCoinCost = 500;
    public static boolean coinsEnabled;

    // ads
    public static boolean adsEnabled;
    public static boolean adsDisabled;
    public static boolean videoDisabled;
    public static boolean useContentView;
    public static boolean showBannerAd = true;
    public static int bannerGravity = Gravity.NO_GRAVITY;
    public static int adHeight;
    public static int interstitialInterval;
    public static int adDelay;
    public static int adRetries;
    public static int bannerTimeout;
    public static int adTimeout;
    public static int watchAdCoins = 20;
    public static int maxWatchTimes = 3;
    public static int watchAdDelaySeconds = 300;

    // invites
    public static int inviteCoinsPerUser = 500;
    public static int inviteBonusCoins = 200;
    /** Rewards above one invite's coins come from several friends. */
    public static int inviteLimit = inviteCoinsPerUser;

    // sample images copied by SplashActivity when the count differs from the default
    public static int preloadCount;
    public static int defaultPreloadCount;
}
