/*
 * Starts the app: on the first run it creates the storage folders, seeds the database from bundled
 * XML and gives starting coins, then moves on to MainActivity. Loading runs on a worker thread
 * while the splash layout shows. An AtomicBoolean acts as a two-party latch between that worker
 * and the first onResume, and whichever arrives second posts to navigationHandler. If a Firebase
 * dynamic link is present, its invited_by parameter is saved to preferences.
 */
package com.elvalia.crossstitch.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.bean.Category;
import com.elvalia.crossstitch.bean.Group;
import com.elvalia.crossstitch.bean.Work;
import com.elvalia.crossstitch.dao.entity.Design;
import com.elvalia.crossstitch.repository.CategoryRepository;
import com.elvalia.crossstitch.repository.GroupRepository;
import com.elvalia.crossstitch.repository.WorkRepository;
import com.elvalia.crossstitch.util.AppSettings;
import com.elvalia.crossstitch.util.FileUtils;
import com.elvalia.crossstitch.util.PrefsUtil;
import com.elvalia.crossstitch.util.UserStats;
import com.elvalia.crossstitch.util.XmlParser;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SplashActivity extends Activity {

    /**
     * The first party to arrive flips this to true; the second sees compareAndSet fail and
     * navigates.
     */
    private final AtomicBoolean loadingFinished = new AtomicBoolean();
    /** Only the first onResume is the latch's second party; a later one waits for the loading. */
    private boolean resumed;
    private Handler navigationHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        loadingFinished.set(false);
        // An invite link names its inviter; UserSyncManager rewards both on this user's first sign-in.
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent()).addOnSuccessListener(new OnSuccessListener<PendingDynamicLinkData>() {
            @Override
            public void onSuccess(PendingDynamicLinkData data) {
                if (data != null) {
                    // Stores the link's invited_by query value under invitedUId.
                    PrefsUtil.getPrefs(SplashActivity.this).edit().putString("invitedUId", data.getLink().getQueryParameter("invited_by")).apply();
                }
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = SplashActivity.this.getFilesDir();
                // A coin count of -1 marks the first run; seeding ends by setting 1000 coins, so
                // this block runs once.
                if (UserStats.getCoins() == -1) {
                    // pixels_bitmap is where SelectImageActivity saves grids; folders that already
                    // exist are kept.
                    File pixelsBitmap = new File(file, "pixels_bitmap");
                    if (!pixelsBitmap.exists()) {
                        pixelsBitmap.mkdir();
                    }

                    File fillBitmap = new File(file, "fill_bitmap");
                    if (!fillBitmap.exists()) {
                        fillBitmap.mkdir();
                    }

                    File sourceBitmap = new File(file, "source_bitmap");
                    if (!sourceBitmap.exists()) {
                        sourceBitmap.mkdir();
                    }

                    File positionData = new File(file, "position_data");
                    if (!positionData.exists()) {
                        positionData.mkdir();
                    }

                    CategoryRepository categoryRepository = new CategoryRepository();
                    GroupRepository groupRepository = new GroupRepository();
                    WorkRepository workRepository = new WorkRepository();


                    // The free group is inserted first, and each of its works is linked to the
                    // group's new id in list order.
                    Group free = XmlParser.parseRawObject(getBaseContext(), R.raw.free, Group.class);
                    long groupId = groupRepository.insertGroup(free.getModel(getBaseContext()));
                    List<Work> list = free.getRes();
                    for (int i = 0; i < list.size(); i++) {
                        Design work = list.get(i).getModel(getBaseContext());
                        // pos is the item's 0-based position in its group.
                        work.setPos(i);
                        workRepository.linkWorkToGroup(work, groupId);
                    }

                    // Then each category from the resource list is inserted with its groups, and
                    // each group with its works, numbered per group as above.
                    List<Category> categories = XmlParser.parseRawList(getBaseContext(), R.raw.resource, Category.class);
                    for (Category category : categories) {
                        long categoryId = categoryRepository.insertCategory(category.getModel());
                        for (Group group : category.getGroups()) {
                            groupId = groupRepository.linkGroupToCategory(group.getModel(getBaseContext()), categoryId);
                            list = group.getRes();
                            for (int i = 0; i < list.size(); i++) {
                                Design work = list.get(i).getModel(getBaseContext());
                                work.setPos(i);
                                workRepository.linkWorkToGroup(work, groupId);
                            }
                        }
                    }

                    UserStats.setCoins(1000);
                }

                // Sample images are copied only when preloadCount is neither the default nor 0;
                // preloadSampleImages also requires it to be below 10.
                if (AppSettings.preloadCount != AppSettings.defaultPreloadCount && AppSettings.preloadCount != 0) {
                    preloadSampleImages(AppSettings.preloadCount);
                }

                // compareAndSet fails only when onResume already set the flag, so navigation
                // happens here; on success, the first onResume navigates instead.
                if (!loadingFinished.compareAndSet(false, true)) {
                    navigationHandler.sendEmptyMessage(0);
                }
            }
        }).start();

        // This starts MainActivity and finishes SplashActivity in order to
        // prevent the user from returning back to SplashActivity when he
        // presses the BACK button.
        navigationHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                startActivity(intent);
                finish();
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (resumed) {
            return;
        }
        resumed = true;
        // The same latch from the other side: if loading already finished, navigate now.
        if (!loadingFinished.compareAndSet(false, true)) {
            navigationHandler.sendEmptyMessage(0);
        }
    }

    private void preloadSampleImages(int preloadCount) {
        if (preloadCount < 10) {
            String[] names = new String[]{
                    "animals/Animals/animals.jpg",
                    "animals/Animals2/animals2.jpg",
                    "animals/Beats/beats.jpg",
                    "animals/Beats2/beats2.jpg",
                    "animals/Birds/birds.jpg",
                    "animals/Chameleon/chameleon.jpg",
                    "animals/Frog/frog.jpg",
                    "animals/Frog2/frog2.jpg",
                    "animals/Ocean/ocean.jpg",
                    "animals/Ocean2/ocean2.jpg",
                    "animals/Polar/polar.jpg",
                    "animals/Polar2/polar2.jpg",
                    "flower/Flower/flower.jpg",
                    "flower/Flower2/flower2.jpg",
                    "food/Beverage/beverage.jpg",
                    "food/Candy/candy.jpg",
                    "food/Food/food.jpg",
                    "food/Food2/food2.jpg",
                    "others/Babies/babies.jpg",
                    "pets/Chameleon/chameleon.jpg",
                    "pets/Fish/fish.jpg",
                    "pets/Parrot/parrot.jpg",
                    "pets/Parrot2/parrot2.jpg"
            };
            // Each asset is copied into source_bitmap; a failure is logged and the remaining
            // assets are still copied.
            for (String name : names) {
                try {
                    FileUtils.copyAssetToLocal(this, name, "source_bitmap");
                } catch (Throwable x) {
                    x.printStackTrace();
                }
            }
        }
    }
}
