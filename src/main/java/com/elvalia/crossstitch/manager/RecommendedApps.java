/*
 * Builds a list of promoted apps from native ads and prepares it for display on worker threads.
 * loadApps fetches ads and turns them into PackageInfo entries. filterInstalled then drops apps
 * already installed, demotes apps the user clicked, and sorts the rest by weight. The steps chain
 * through a main-thread Handler: message 1 reloads, message 2 filters, and message 3 broadcasts
 * that the list is ready. initHandler must run on the main thread before loading for the chain to
 * continue past the first step, and releaseHandler stops pending reloads.
 */
package com.elvalia.crossstitch.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elvalia.crossstitch.ad.AdUnit;
import com.elvalia.crossstitch.ad.AdInfo;
import com.elvalia.crossstitch.ad.AdManager;
import com.elvalia.crossstitch.bean.PackageInfo;
import com.elvalia.crossstitch.util.AppUtils;
import com.elvalia.crossstitch.util.CrossStitchApplication;
import com.elvalia.crossstitch.util.PrefsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class RecommendedApps {
    private Context context;
    private Handler handler;
    /**
     * Rebuilt in place by loadApps and pruned and sorted by filterInstalled; getCount and getApp
     * read it directly.
     */
    private ArrayList<PackageInfo> recommendedApps;
    private int adCount;

    /**
     * Guards against overlapping loads. It is set when a load starts and cleared when a load
     * throws or when filtering finishes with a non-empty list.
     */
    private boolean loading;

    public RecommendedApps() {
        context = CrossStitchApplication.getInstance();
        initList();
    }

    private void initList() {
        recommendedApps = new ArrayList<>();
    }

    public void initHandler() {
        // The Handler binds to the calling thread's looper, so this check ensures the chained
        // messages are handled on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Only the original thread can init the handler");
        }

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        loadApps();
                        break;
                    case 2:
                        filterInstalled();
                        break;
                    case 3:
                        Intent intent = new Intent();
                        intent.setAction("com.elvalia.crossstitch._action");
                        context.sendBroadcast(intent);
                        break;
                }
            }
        };
    }

    public void openApp(Activity activity, int index) {
        // Records the package in the clickedApp preference before launching it, then filters the
        // list again so the stored clicks and installs are applied.
        PrefsUtil.addToStringSet(activity, "clickedApp", recommendedApps.get(index).getPkg());

        activity.startActivity(AppUtils.getLaunchIntent(activity, recommendedApps.get(index).getPkg()));
        filterInstalled();
    }

    public int getCount() {
        return recommendedApps != null ? recommendedApps.size() : 0;
    }

    /**
     * An empty list gives null, and an out-of-range position falls back to the first entry instead
     * of throwing; for example, position 5 in a list of 3 returns entry 0.
     */
    public PackageInfo getApp(int position) {
        if (recommendedApps.size() == 0) {
            return null;
        }
        if (position < 0 || position >= recommendedApps.size()) {
            return recommendedApps.get(0);
        }

        return recommendedApps.get(position);
    }

    public void loadApps() {
        if (!loading) {
            loading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {


                    adCount = 3;
                    // adCount is fixed at 3 before each request, so at most that many entries are
                    // asked for.
                    List<AdInfo> adInfos = AdManager.loadNativeAds("default", adCount);
                    try {
                        if (recommendedApps == null) {
                            recommendedApps = new ArrayList<>();
                        } else {
                            // Cleared in place, so readers see an empty list until filtering
                            // finishes.
                            recommendedApps.clear();
                        }

                        if (adInfos != null && adInfos.size() > 0) {
                            int size = adInfos.size();
                            for (int i = 0; i < size; i++) {
                                AdInfo adInfo = adInfos.get(i);
                                AdUnit adData = adInfo.getAd();
                                PackageInfo packageInfo = new PackageInfo();
                                packageInfo.setPkg(adData.getPackageName());
                                packageInfo.setImg(adInfo.getImage("s"));
                                // Any exception while building entries, such as one thrown here by
                                // a missing weight, skips the rest of the entries and schedules
                                // another load in 30 seconds.
                                packageInfo.setWeight(adData.getWeight().intValue());
                                packageInfo.setName(adInfo.getTitle());
                                packageInfo.setTitle(adInfo.getDescription());

                                // Entries that PackageInfo reports as empty are skipped.
                                if (!packageInfo.isEmpty()) {
                                    recommendedApps.add(packageInfo);
                                }
                            }
                        }


                        // On success the work is handed to filtering through message 2; without a
                        // handler the chain stops here and loading stays set.
                        if (handler != null) {
                            handler.sendEmptyMessage(2);
                        }
                    } catch (Exception e) {
                        if (handler != null) {
                            handler.sendEmptyMessageDelayed(1, 30000);
                        }
                        loading = false;
                    }
                }
            }).start();

        }
    }


    /**
     * Runs on its own thread. It marks installed apps, sets the weight of clicked but uninstalled
     * apps to 0, removes the marked apps, and sorts the rest.
     */
    private void filterInstalled() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String clickedApps = PrefsUtil.getString(context, "clickedApp", null);
                int count = recommendedApps.size();
                // Removal is deferred to a second pass so indexes stay valid during the checks.
                // That pass walks backwards so earlier indexes do not shift; for example, marks
                // [true, false, true] remove index 2 and then index 0.
                boolean[] marked = new boolean[count];
                for (int i = 0; i < count; i++) {
                    marked[i] = false;

                    try {
                        if (AppUtils.isInstalled(context, recommendedApps.get(i).getPkg())) {
                            marked[i] = true;
                        } else if (clickedApps != null) {
                            // The clickedApp preference is read here as one comma-separated string
                            // and matched by exact package name.
                            if (Arrays.asList(clickedApps.split(",")).contains(recommendedApps.get(i).getPkg())) {
                                recommendedApps.get(i).setWeight(0);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                for (int i = count - 1; i >= 0; i--) {
                    if (marked[i]) {
                        try {
                            recommendedApps.remove(i);
                        } catch (Exception e) {

                        }
                    }
                }

                if (!recommendedApps.isEmpty()) {
                    Collections.sort(recommendedApps, new Comparator() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            return compareByWeight((PackageInfo) lhs, (PackageInfo) rhs);
                        }

                        public int compareByWeight(PackageInfo lhs, PackageInfo rhs) {
                            // Sorts by weight, highest first. With lhs weight 5 and rhs weight 2,
                            // the difference is -3, so lhs comes first; equal weights get a
                            // coin-flip order each time.
                            int diff = rhs.getWeight() - lhs.getWeight();
                            if (diff == 0) {
                                diff = (1 == new Random().nextInt(2)) ? 1 : -1;//Sort randomly when weights are equal.
                            }

                            return diff;
                        }
                    });
                    // Loading ends only with a non-empty sorted list. An empty result schedules
                    // message 1 for another load in 30 seconds.
                    loading = false;
                    if (handler != null) {
                        handler.sendEmptyMessage(3);
                    }

                } else {
                    if (handler != null) {
                        handler.sendEmptyMessageDelayed(1, 30000);
                    }
                }
            }
        }).start();


    }

    public void releaseHandler() {
        // Drops pending reloads. Worker threads check for a null handler before posting, so their
        // later steps are skipped after this.
        handler.removeMessages(1);
        handler = null;
    }

}
