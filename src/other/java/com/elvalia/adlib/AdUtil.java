/*
 * Sets up ad configuration through Firebase Remote Config, mirrors the fetched values into default
 * shared preferences, and logs ad events to Firebase Analytics. initialize runs once: it seeds
 * remote defaults from stored preferences and a bundled asset, then starts a fetch whose
 * completion handler stores the config JSON, pushes its interstitial waterfall to AdInterstitial
 * and loads an ad. Later reads such as loadInterWf and getInterPeriod use the stored preferences,
 * so they reflect the last completed fetch. The static flag and interIndex are shared
 * process-wide.
 */
package com.elvalia.adlib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.ads.AdValue;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvalia.adlib.model.AdConfig;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

public class AdUtil {

    /**
     * Fallback waterfalls, used when no config can be parsed and as AdConfig's field defaults.
     */
    public static final int defaultInterWf[] = {0, 13, 30, 45, 55, 62, 74, 89};
    public static final int defaultNativeWf[] = {0, 11, 21, 40, 55, 61, 69, 79};
    public static int interIndex = -1;
    /**
     * Set only after initialize completes without an exception, so a failed attempt is retried on
     * the next call.
     */
    public static boolean initialized = false;

    public static void fetchRemoteConfig(Context context) {
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.fetchAndActivate().addOnCompleteListener(task -> onRemoteConfigFetched(remoteConfig, context, task));
    }

    /**
     * Counts whole days since a fixed start instant and cycles them through 0..6. For example, 50
     * hours elapsed gives days 2 and index 2, and 200 days gives 200 % 7 = 4. If the clock is
     * before the start instant, the remainder is negative or zero and 0 is returned.
     */
    public static int getDailyIndex() {

        long now = System.currentTimeMillis();
        long startTime = 1554534000000L;
        int hours = (int) ((now - startTime) / (1000 * 3600));
        int days = hours / 24;
        int index = days % 7;
        Log.e("AdUtil", "inter getDailyList hours " + hours);
        Log.e("AdUtil", "inter getDailyList days " + days);
        Log.e("AdUtil", "inter getDailyList dayIndex " + index);
        return index >= 0 ? index : 0;
    }

    public static long getInterPeriod(Context context) {
        // Reads the value written by storeRemoteConfig under "inter_inter", or 15 if nothing has
        // been stored yet.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("inter_inter", 15);
    }

    public static int[] loadInterWf(Context context) {
        WeakReference<Context> wrContext = new WeakReference<>(context);

        if(wrContext.get() == null) {
            return defaultInterWf;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(wrContext.get());

        String configJson = pref.getString("ad_config_v3", "");
        Type typeInfo = new TypeToken<AdConfig>() {
        }.getType();

        Gson gson = new Gson();
        // Gson returns null for the empty default string, which sends us to the fallback below.
        AdConfig config = gson.fromJson(configJson, typeInfo);

        if (config == null) {
            return defaultInterWf;
        }
        return config.getInterWf();
    }

    public static void initialize(Activity activity) {
        if (initialized) return;
        try {
            AdInitializer.initialize(activity);

            // Uses the currently stored inter period as the remote default, so an offline fetch
            // keeps the last known value.
            Map<String, Object> defaults = new TreeMap<>();
            defaults.put("fan_timeout", 8L);
            defaults.put("inter_period", getInterPeriod(activity));
            // May be null if the asset cannot be read.
            defaults.put("ad_config_v3", loadDefaultConfigJson(activity));

            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            remoteConfig.setDefaultsAsync(defaults);
            fetchRemoteConfig(activity);

            initialized = true;
        } catch (Exception e) {
            initialized = false;
        }
    }

    /**
     * Runs whether or not the fetch succeeded, reading whatever values are active (fetched or
     * default). The JSON is stored even when empty so loadInterWf falls back to defaults. The
     * interstitial load happens after any waterfall update so it uses the new waterfall.
     */
    public static void onRemoteConfigFetched(FirebaseRemoteConfig remoteConfig, Context context, Task<Boolean> task) {
        final String configJson = remoteConfig.getString("ad_config_v3");
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("ad_config_v3", configJson);
        editor.apply();

        if (!configJson.isEmpty()) {
            Type typeInfo = new TypeToken<AdConfig>() {
            }.getType();
            Gson gson = new Gson();
            AdConfig config = gson.fromJson(configJson, typeInfo);

            if (config != null) {
                AdInterstitial.setWaterfall(config.getInterWf());
            }
        }

        AdInterstitial.loadAd(context);

        long interPeriod = remoteConfig.getLong("inter_period");
        int fanPeriod = (int) remoteConfig.getLong("fan_timeout");
        // No default is set for this key, so Remote Config yields false unless the server supplies
        // it.
        boolean removeEraserVisible = remoteConfig.getBoolean("eraser_visible");

        storeRemoteConfig(context, interPeriod, fanPeriod, removeEraserVisible);
    }

    /**
     * Reads the bundled asset in one block of available() bytes and decodes it as UTF-8, returning
     * null if an IOException occurs.
     */
    public static String loadDefaultConfigJson(Context context) {
        String json;
        try {
            InputStream is = context.getAssets().open("ad_config_v3.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Keeps the text after the last dot, e.g. "com.x.FooAdapter" becomes "FooAdapter"; names
     * without a dot are returned unchanged.
     */
    public static String simplifyNetworkName(String networkName) {
        int startIndex = networkName.lastIndexOf(".");
        if (startIndex == -1) {
            return networkName;
        }
        return networkName.substring(startIndex + 1);
    }

    public static void logAdImpression(Context context, String format, float cpm, String page, int wfIndex, String network, long duration) {
        Bundle bundle = new Bundle();
        bundle.putString("format", format);
        bundle.putFloat("cpm", cpm);
        bundle.putString("page", page);
        bundle.putInt("wf_index", wfIndex);
        bundle.putString("network", simplifyNetworkName(network));
        // A zero duration means none was measured, so the parameter is left out instead of logging
        // 0.
        if (duration != 0) {
            bundle.putLong("first_impression_duration", duration);
        }
        FirebaseAnalytics.getInstance(context).logEvent("ls_ad_impression", bundle);
    }

    public static void logPaidAdImpression(Context context, String format, String adUnitId, String network, AdValue value) {
        Bundle eventBundle = new Bundle();
        eventBundle.putString("format", format);
        eventBundle.putString("adunitid", adUnitId);
        eventBundle.putString("network", simplifyNetworkName(network));
        // The value stays in micros, so 1500 means 0.0015 units of the given currency.
        eventBundle.putLong("valuemicros", value.getValueMicros());
        eventBundle.putString("currency", value.getCurrencyCode());
        eventBundle.putInt("precision", value.getPrecisionType());
        FirebaseAnalytics.getInstance(context).logEvent("paid_ad_impression", eventBundle);
    }

    public static void logMissedInterImpression(Context context, String page, int wfIndex, boolean isFirstAd) {
        Bundle bundle = new Bundle();
        bundle.putString("page", page);
        bundle.putInt("wf_index", wfIndex);
        bundle.putBoolean("is_first_ad", isFirstAd);
        FirebaseAnalytics.getInstance(context).logEvent("missed_inter_impression", bundle);
    }

    /**
     * Preference keys differ from the Remote Config keys; "inter_inter" is what getInterPeriod
     * reads back.
     */
    public static void storeRemoteConfig(Context context, long interPeriod, int fanPeriod, boolean removeEraserVisible) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong("inter_inter", interPeriod);
        editor.putInt("fan_period", fanPeriod);
        editor.putBoolean("eraser_visibility", removeEraserVisible);
        editor.apply();
    }

    public static class WeightedIndex {
        public int index;
        public float weight;

        public WeightedIndex(int index, float weight) {
            this.index = index;
            this.weight = weight;
        }
    }

    public enum AdMobDayGroup {
        NOT_SET(-1),
        GROUP_A(1),
        GROUP_B(2),
        GROUP_C(3);

        private final int value;

        private AdMobDayGroup(int value) {
            this.value = value;
        }

        /**
         * Linear search over the constants; any unmatched value, such as 0, maps to NOT_SET.
         */
        public static AdMobDayGroup fromValue(int value) {
            for (AdMobDayGroup source : values()) {
                if (source.getValue() == value) {
                    return source;
                }
            }
            return NOT_SET;
        }

        public int getValue() {
            return value;
        }
    }
}
