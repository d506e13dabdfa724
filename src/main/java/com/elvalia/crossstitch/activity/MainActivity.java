/*
 * Hosts the app's main screen: one tab fragment at a time in a shared container, plus a drawer
 * menu that can switch tabs. Tabs are found by their tag in FragmentFactory.tabNames; each is
 * created on first use and afterwards only hidden or shown. A headless fragment tagged
 * "task_fragment" holds the RecommendedApps and UserSyncManager, so a re-created activity reuses
 * them and skips the first-launch work. Sync results arrive as numbered messages on messageHandler
 * and are routed to tab 0's MainFragment and its child fragments. Back presses close the drawer
 * first, then go to the visible fragment, and only then count toward a two-press exit.
 */
package com.elvalia.crossstitch.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.google.android.material.snackbar.Snackbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.ad.AdManager;
import com.elvalia.crossstitch.dialog.AnimatedDialog;
import com.elvalia.crossstitch.dialog.DailyTipDialog;
import com.elvalia.crossstitch.fragment.BaseFragment;
import com.elvalia.crossstitch.fragment.CategoryFragment;
import com.elvalia.crossstitch.fragment.FragmentFactory;
import com.elvalia.crossstitch.fragment.LeftMenuFragment;
import com.elvalia.crossstitch.fragment.MainFragment;
import com.elvalia.crossstitch.fragment.NewestFragment;
import com.elvalia.crossstitch.fragment.PageSelectListener;
import com.elvalia.crossstitch.fragment.TaskFragment;
import com.elvalia.crossstitch.fragment.ToolbarHost;
import com.elvalia.crossstitch.manager.AppInitializer;
import com.elvalia.crossstitch.manager.BillingManager;
import com.elvalia.crossstitch.manager.RecommendedApps;
import com.elvalia.crossstitch.manager.UserSyncManager;
import com.elvalia.crossstitch.util.DayUtils;
import com.elvalia.crossstitch.util.FileUtils;
import com.elvalia.crossstitch.util.PrefsUtil;
import com.elvalia.crossstitch.util.Settings;
import com.elvalia.crossstitch.util.UserStats;

import java.util.HashSet;
import java.util.Set;

public class MainActivity extends BaseActivity
        implements ToolbarHost, PageSelectListener {

    /**
     * Created in the constructor and handed to userSyncManager in initData, so sync messages reach
     * whichever instance is current.
     */
    private Handler messageHandler;
    /**
     * Static, so it outlives the activity instance; initViews reopens this tab when the activity
     * is re-created.
     */
    private static int currentTab = 0;

    private DrawerLayout drawerLayout;
    private LeftMenuFragment leftMenu;

    private UserSyncManager userSyncManager;
    private RecommendedApps recommendedApps;
    private BroadcastReceiver downloadReceiver;

    /**
     * -1 means there has been no earlier back press, so the first press can never count as the
     * second half of an exit.
     */
    private long lastBackPressTime = -1;

    /**
     * Consumed and cleared by onRequestPermissionsResult for request 609; when both fields are
     * set, the path wins.
     */
    public Bitmap pendingSaveBitmap;
    public String pendingSavePath;

    /**
     * Set to true by onDestroy and reset by onResume; it is static, so it can be read without an
     * instance.
     */
    public static boolean exitRequested = false;

    public MainActivity() {
        // Handler() binds to the looper of the constructing thread, so handleMessage runs there.
        // The same handler is given to userSyncManager, so the message codes below must match what it
        // sends.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                switch (msg.what) {
                    case 0:
                        leftMenu.updateCoins();
                        break;
                    case 1:
                        // The sender must put a HashSet of Integer under "set"; the unchecked cast
                        // fails at run time for any other type.
                        refreshFromSet((HashSet<Integer>) bundle.getSerializable("set"));
                        break;
                    case 2:
                    {
                        // Shows the coin dialog with a fixed amount of 1800 rather than a value
                        // taken from the message.
                        new AnimatedDialog.Builder(MainActivity.this).
                                setCoins(1800).show();
                    }
                    break;

                    case 3:
                    {
                        // Tab 0 is cast to MainFragment here and in every helper below, so the
                        // factory must place that type at index 0.
                        MainFragment fragment = (MainFragment) getSupportFragmentManager().findFragmentByTag(FragmentFactory.tabNames[0]);
                        if (fragment != null) {
                            // getLong returns 0 when "id" is absent, so a missing id reaches
                            // addCategory as 0.
                            fragment.addCategory(bundle.getLong("id"));
                        }
                    }
                    break;

                    case 4:
                        refreshCategory(bundle.getLong("id"));
                        break;
                    case 5:
                        updateSize(bundle.getInt("size"));
                        break;
                    case 6:
                        updateItem(bundle.getLong("id"));
                        break;
                    case 7:
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(R.string.invite_failed_title)
                                .setMessage(R.string.invite_failed_msg)
                                .setPositiveButton(R.string.ok, null);
                        AlertDialog dialog = builder.show();
                        // getButton only returns a button after the dialog has been shown, so the
                        // colour is applied after show().
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.dialog_posi));
                    }
                    break;
                    case 985:
                        // Posted by initData 500 ms after a fresh start, when the day index is
                        // past Settings.signDate.
                        new DailyTipDialog(MainActivity.this).create();
                        break;

                }
            }
        };
    }

    @Override
    public void selectPage(int i) {
        // For example, with three tabs and tab 0 visible, selectPage(1) hides 0 and 2 (if they
        // exist), then shows 1 or creates and adds it. An index outside tabNames throws.
        currentTab = i;
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        for (int j = 0; j < FragmentFactory.tabNames.length; j++) {
            BaseFragment f = (BaseFragment) getSupportFragmentManager().findFragmentByTag(FragmentFactory.tabNames[j]);
            if (f != null && i != j) {
                t.hide(f);
            }
        }

        BaseFragment f = (BaseFragment) getSupportFragmentManager().findFragmentByTag(FragmentFactory.tabNames[i]);
        if (f == null) {
            f = FragmentFactory.create(i);
            if (f != null) {
                f.setListener(this);
            }
            t.add(R.id.content, f, FragmentFactory.tabNames[i]);
        } else {
            t.show(f);
        }
        // commit only schedules the transaction, so a fragment added here cannot be found by its
        // tag until the transaction runs.
        t.commit();
        if (leftMenu != null) {
            leftMenu.selectMenu(i);
        }
        // Closes the drawer after a pick from the drawer menu; it does nothing when the drawer is
        // already closed.
        closeDrawer();
    }

    public void closeDrawer() {
        // drawerLayout must already be assigned in initViews, because selectPage calls this
        // method.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        }
    }

    @Override
    protected void initData() {
        // True only when no TaskFragment survived, which is treated as a fresh start and not a
        // re-creation.
        boolean fromCreate = false;
        FragmentManager fm = getSupportFragmentManager();
        TaskFragment taskFragment = (TaskFragment) fm.findFragmentByTag("task_fragment");
        if (taskFragment == null) {
            fromCreate = true;
            taskFragment = new TaskFragment();
            // Added without a container, so the fragment has no view and only holds state.
            fm.beginTransaction().add(taskFragment, "task_fragment").commit();
        }

        AppInitializer.initActivityAds(this);

        // On re-creation the kept objects are reused. The sync manager is pointed at this
        // instance's handler, so its messages stop going to the old activity. A TaskFragment that
        // has no apps also falls through to the fresh-start branch.
        if (!fromCreate && taskFragment.getRecommendedApps() != null) {
            recommendedApps = taskFragment.getRecommendedApps();
            recommendedApps.initHandler();
            userSyncManager = taskFragment.getUserSyncManager();
            userSyncManager.setHandler(messageHandler);
        } else {
            recommendedApps = new RecommendedApps();
            recommendedApps.initHandler();
            // loadApps runs only on this fresh path, so re-creating the activity does not reload
            // the recommended apps.
            recommendedApps.loadApps();
            taskFragment.setRecommendedApps(recommendedApps);

            userSyncManager = new UserSyncManager();
            userSyncManager.setHandler(messageHandler);
            taskFragment.setUserSyncManager(userSyncManager);

            AppInitializer.init(this);

            // Days since the epoch in local time
            int index = DayUtils.toDayIndex(System.currentTimeMillis());
            // Example: at 1,000,000,000,000 ms UTC with a +3 h offset (10,800,000 ms), index =
            // 1,000,010,800,000 / 86,400,000 = 11574. The offset includes daylight saving.
            if (index > Settings.signDate) {
                // Opens the daily tip at most once per fresh start, and only on a day index newer
                // than Settings.signDate.
                messageHandler.sendEmptyMessageDelayed(985, 500);
            }

            int extraCoins = PrefsUtil.getInt(this, "extra_coins", 0);
            if (extraCoins > 0) {
                new AnimatedDialog.Builder(this).setCoins(extraCoins).show();
                // The stored bonus is zeroed before it is credited, so it is granted only once
                // even if the activity is later re-created. PublishActivity adds 200 to this key
                // for each rewarded share.
                PrefsUtil.putInt(this, "extra_coins", 0);
                UserStats.addCoins(extraCoins);
            }
        }

        BillingManager.init();

        // Both actions are delivered here, but only the subscribe action refreshes tab 0;
        // download_task_action broadcasts have no effect.
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.elvalia.crossstitch.subscribe_action".equals(action)) {
                    MainFragment f = (MainFragment) getSupportFragmentManager().findFragmentByTag(FragmentFactory.tabNames[0]);
                    if (f != null) {
                        f.refresh();
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elvalia.crossstitch.download_task_action");
        intentFilter.addAction("com.elvalia.crossstitch.subscribe_action");
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(downloadReceiver, intentFilter);
    }

    public void refreshLeftMenu() {
        // leftMenu is set in initViews; onResume calls this method, so the coin count is refreshed
        // whenever the screen returns.
        leftMenu.updateCoins();
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            // Close the menu
            closeDrawer();
            return;
        }

        // Let a visible fragment handle back first
        for (String tab : FragmentFactory.tabNames) {
            BaseFragment f = (BaseFragment) getSupportFragmentManager().findFragmentByTag(tab);
            if (f != null && !f.isHidden() && f.canGoBack()) {
                // Back handled
                return;
            }
        }

        long now = System.currentTimeMillis();
        // Example: a first press at 10,000 ms shows the toast and stores that time. A second press
        // at 11,500 ms (1,500 ≤ 2,000) exits. A second press at 12,500 ms shows the toast again
        // and restarts the window.
        if (now - lastBackPressTime <= 2000 && lastBackPressTime != -1) {
            // Launches the home screen in a new, cleared task before finishing, so the app leaves
            // the foreground right away.
            goToHome();
            finish();
        } else {
            Toast.makeText(this,
                    R.string.exit_confirm, Toast.LENGTH_SHORT).show();
            lastBackPressTime = now;
        }
    }

    private void goToHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Does nothing while tab 0 has never been opened. Requires every id from getCategoryIds to
     * have a CategoryFragment. Only fragments that are attached are updated.
     */
    private void refreshFromSet(Set<Integer> set) {
        MainFragment f = (MainFragment) getSupportFragmentManager().findFragmentByTag(FragmentFactory.tabNames[0]);
        if (f == null) {
            return;
        }
        for (Long id : f.getCategoryIds()) {
            CategoryFragment cf = f.getCategoryFragment(id);
            // Child fragments that exist but are not attached are skipped, because they have no
            // views to update.
            if (cf.isAdded()) {
                cf.markDownloaded(set);
            }
        }

        NewestFragment nf = f.getNewestFragment();
        if (nf != null && nf.isAdded()) {
            nf.updateFlags(set);
        }
    }

    /**
     * An unknown category id is added to MainFragment, while a known and attached one reloads its
     * items; the newest list reloads in either case.
     */
    private void refreshCategory(long cid) {
        MainFragment f = (MainFragment) getSupportFragmentManager().findFragmentByTag(FragmentFactory.tabNames[0]);
        if (f == null) {
            return;
        }
        CategoryFragment cf = f.getCategoryFragment(cid);
        if (cf == null) {
            f.addCategory(cid);
        } else if (cf.isAdded()) {
            cf.reloadItems();
        }

        NewestFragment nf = f.getNewestFragment();
        if (nf != null && nf.isAdded()) {
            nf.reload();
        }
    }

    /**
     * Sends one item's change to every attached category fragment and to the newest list, since
     * the same item can appear in several of them.
     */
    private void updateItem(long id) {
        MainFragment f = (MainFragment) getSupportFragmentManager().findFragmentByTag(FragmentFactory.tabNames[0]);
        if (f == null) {
            return;
        }
        for (Long cid : f.getCategoryIds()) {
            CategoryFragment cf = f.getCategoryFragment(cid);
            if (cf.isAdded()) {
                cf.updateItem(id);
            }
        }

        if (f.getNewestFragment() != null && f.getNewestFragment().isAdded()) {
            f.getNewestFragment().updateItem(id);
        }

    }

    /**
     * Passes the new count on to the free-items fragment; it does nothing if tab 0 or that
     * fragment is not present.
     */
    private void updateSize(int size) {
        MainFragment f = (MainFragment) getSupportFragmentManager().findFragmentByTag(FragmentFactory.tabNames[0]);
        if (f == null) {
            return;
        }
        if (f.getFreeFragment() != null && f.getFreeFragment().isAdded()) {
            f.getFreeFragment().refreshItems(size);
        }
    }

    public RecommendedApps getRecommendedApps() {
        return recommendedApps;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 609) {
            // An empty result array, as for an interrupted request, is treated as a denial.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.permission_storage, Toast.LENGTH_SHORT).show();
            } else {
                if (pendingSavePath != null || pendingSaveBitmap != null) {
                    if (pendingSavePath != null) {
                        FileUtils.copyFileToGallery(this, pendingSavePath, true);
                    } else {
                        FileUtils.saveBitmapToGallery(this, pendingSaveBitmap, true);
                    }
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.content),
                            R.string.save_to_album,
                            Snackbar.LENGTH_SHORT);
                    // Restyles the confirmation snackbar with a dark background and white text.
                    snackbar.getView().setBackgroundColor(Color.parseColor("#FF2B262D"));
                    ((TextView)snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
                    snackbar.show();
                }
            }
            // Cleared on both grant and denial, so a later grant cannot save stale content.
            pendingSavePath = null;
            pendingSaveBitmap = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AdManager.removeBanner(this);

        if (downloadReceiver != null) {
            try {
                // Throws if the receiver was never registered; the error is ignored and the field
                // is nulled, so a repeat call skips this block.
                unregisterReceiver(downloadReceiver);
            } catch (Exception e) {
                // ignore
            }
            downloadReceiver = null;
        }

        exitRequested = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshLeftMenu();
        exitRequested = false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initViews() {
        // replace, not add, so a re-created activity does not stack a second menu on the one
        // restored in R.id.drawer.
        leftMenu = new LeftMenuFragment();
        leftMenu.setNavigator(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.drawer, leftMenu).commit();

        // Must be assigned before selectPage, which ends by calling closeDrawer on it.
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        selectPage(currentTab);
    }

    @Override
    protected void setupToolbarTitle() {
        super.setTitle(R.string.app_name);
    }

    @Override
    public boolean hasToolbar() {
        // The activity provides no toolbar of its own; the drawer toggle is wired through
        // attachToolbar instead, using the toolbar passed in.
        return false;
    }

    @Override
    public void attachToolbar(Toolbar toolbar) {
        // syncState matches the icon to the drawer's current state, and adding the toggle as a
        // listener keeps it in step. Each call registers one more toggle.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar,
                R.string.open_drawer,
                R.string.close_drawer);
        toggle.syncState();
        drawerLayout.addDrawerListener(toggle);
    }
}
