/*
 * Runs the stitching screen: a background thread loads a saved or fresh pattern into the
 * CrossStitchView, then posts numbered messages to a main-thread Handler. That Handler drives all
 * later UI work, saving, ad rewards and banner display. The view calls back through
 * CrossStitchListener to report mistakes, remaining cells, finished colours and undo state, and
 * the activity shows or hides its animated bars and buttons to match. Paid actions (protecting a
 * colour, clearing mistakes, removing ads) start in showUnlockDialog, which records pendingAction;
 * the coin, free, ad and purchase callbacks all end in applyPendingAction or onProtectActionDone.
 * Saving always runs on a worker thread that writes the work and stitch records and the fill
 * bitmap, then posts message 6 or 7 back when the user asked for the save. Lifecycle methods track
 * visible play time, autosave on stop, and release the receiver, billing listener and banner on
 * destroy.
 */
package com.elvalia.crossstitch.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.ad.AdEventListener;
import com.elvalia.crossstitch.ad.AdManager;
import com.elvalia.crossstitch.bean.ColorAdapter;
import com.elvalia.crossstitch.bean.CrossStitch;
import com.elvalia.crossstitch.bean.StitchMode;
import com.elvalia.crossstitch.manager.AppInitializer;
import com.elvalia.crossstitch.manager.BillingManager;
import com.elvalia.crossstitch.manager.PurchaseDialog;
import com.elvalia.crossstitch.dao.entity.CrossStitch2;
import com.elvalia.crossstitch.dao.entity.Design;
import com.elvalia.crossstitch.dao.entity.Work2;
import com.elvalia.crossstitch.dialog.InviterDialog;
import com.elvalia.crossstitch.dialog.PurchaseCoinsDialog;
import com.elvalia.crossstitch.dialog.PurchaseCoinsGridDialog;
import com.elvalia.crossstitch.dialog.ShareFinishDialog;
import com.elvalia.crossstitch.dialog.SubscriptionDialog;
import com.elvalia.crossstitch.dialog.TipDialog;
import com.elvalia.crossstitch.dialog.AnimatedDialog;
import com.elvalia.crossstitch.repository.CrossStitchRepository;
import com.elvalia.crossstitch.repository.GalleryRepository;
import com.elvalia.crossstitch.repository.WorkRepository;
import com.elvalia.crossstitch.util.AppSettings;
import com.elvalia.crossstitch.util.DayUtils;
import com.elvalia.crossstitch.util.FileUtils;
import com.elvalia.crossstitch.util.ImageLoader;
import com.elvalia.crossstitch.util.PrefsUtil;
import com.elvalia.crossstitch.util.Settings;
import com.elvalia.crossstitch.util.SubscriptionChecker;
import com.elvalia.crossstitch.util.UserStats;
import com.elvalia.crossstitch.view.CrossStitchListener;
import com.elvalia.crossstitch.view.CrossStitchView;
import com.elvalia.crossstitch.view.GridLayoutManagerWrapper;
import com.elvalia.crossstitch.view.OnPurchaseListener;
import com.elvalia.crossstitch.view.Preview;
import com.elvalia.crossstitch.widget.AdvBgView;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class CrossStitchActivity extends FragmentActivity implements View.OnSystemUiVisibilityChangeListener, SubscriptionDialog.SubscriptionListener, BillingManager.PurchaseListener, PurchaseDialog.DismissListener, ColorAdapter.ColorSelectListener, CrossStitchListener, OnPurchaseListener {

    private CrossStitchView crossStitchView;
    private LinearLayout buttonContainer;
    private RecyclerView colorRecyclerView;
    private TextView mistakeText;
    private TextView remainText;

    private ProgressDialog progressDialog;
    /**
     * True while a save dialog, the entry animation or an ad is in progress, and onBackPressed
     * does nothing while it is set. saveStitch sets it for codes 4 and 5, and so does showAdThen.
     * It is cleared by the save result messages, the end of the button bar animation, and the ad's
     * fail, click or close events.
     */
    private boolean isBusy = false;
    private ImageView protectButton;
    private ImageView unpickAllButton;
    private ImageView unpickButton;
    private ImageView zoomButton;
    private ImageView zoomInButton;
    private ImageView zoomOutButton;
    private ImageView previewButton;
    private Preview previewView;
    private ImageView removeAdButton;
    private ImageView undoButton;
    private ImageView redoButton;
    private View watchAdView;

    private GridLayoutManagerWrapper gridLayoutManager;
    private ColorAdapter colorAdapter;

    /**
     * Colour grid layout values computed in the loading thread: columns per row, the spacing on
     * each side of a cell, and each cell's height in pixels. The item decoration and
     * getColorItemHeight read them.
     */
    private int columnCount;
    private int cellSpacing;
    private int cellHeight;

    /**
     * Chooses the vertical layout: it decides the grid sizing, the slide axis of the button bar,
     * and which coin purchase dialog is shown.
     */
    private boolean portrait = true;

    private WorkRepository workRepository;

    private CrossStitchRepository crossStitchRepository;

    /**
     * The work record being edited. It is loaded by id from the intent and replaced by a new
     * linked record when a new stitch from a group is first saved; every save writes it back.
     */
    private Design stitch;

    /**
     * Per-colour flags indexed by colour position, the same index as selectedChar. The loading
     * thread replaces them when the loaded palette size differs from the stored colour count.
     */
    private boolean[] protectedFlags;
    private boolean[] finishedFlags;
    /**
     * Palette colours in adapter order, filled from the list the view returns when a pattern is
     * loaded or restored.
     */
    private int[] colors;
    /**
     * Group id from the intent, or -1 when absent. Any other value forces a fresh load from the
     * bitmap and, on the first save of a new stitch, links a copy into that group.
     */
    private long groupId;

    private boolean isNewStitch;
    /**
     * Set on resume and after loading. While it is zero, saves and pauses skip updating the work's
     * recorded milliseconds.
     */
    private long lastActiveTime;
    private long resumeTime;
    private ImageLoader cache;

    private boolean fromImport;
    private boolean fromSubscription;
    /**
     * Milliseconds spent visible, summed over each resume-to-pause span and added in seconds to
     * Settings.playTime on destroy.
     */
    private int playTimeElapsed;
    /**
     * Index of the selected colour, or the space character (code 32) while unpick mode is active.
     * Values below 32 are treated as palette positions, and anything above 32 is reset to 0 on
     * load.
     */
    private int selectedChar = 0;
    private PurchaseDialog purchaseHelper;
    /**
     * Which unlock the open tip or purchase flow is for: 2 protects the selected colour, 1 clears
     * all mistakes, and any other value (3 from the remove-ad button) removes banner ads for this
     * work.
     */
    private int pendingAction;
    /**
     * When true, closing the coin purchase flow charges the price at once and performs the pending
     * action instead of reopening the tip dialog.
     */
    private boolean spendAfterPurchase;
    /**
     * Set once the user clicks the ad in showAdThen. A later failure report then retries the
     * reward message instead of only rechecking ad availability.
     */
    private boolean adPendingAfterClose;
    private BroadcastReceiver receiver;
    private StitchMode stitchMode;
    private Handler handler;
    private boolean isVisible = false;
    /**
     * Undo and redo enabled states, remembered when the overview opens and restored when it
     * closes.
     */
    private boolean wasRedoEnabled;
    private boolean wasUndoEnabled;
    /**
     * Application context, used for preferences, the grid layout manager and starting the tips
     * screen.
     */
    private Context context;

    @Override
    @SuppressLint("HandlerLeak")
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bugsnag.init(this);
        // The title feature must be requested before setContentView, since Android rejects window
        // feature requests after content is set; the fullscreen flag hides the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_cross_stitch);
        AdManager.initAds(this);
        context = getApplicationContext();
        previewView = (Preview) findViewById(R.id.preview);
        previewView.setPortrait(this.portrait);
        watchAdView = findViewById(R.id.watch_ad);
        protectButton = (ImageView) findViewById(R.id.activity_main_button_protect);
        unpickButton = (ImageView) findViewById(R.id.activity_main_button_unpick);
        unpickAllButton = (ImageView) findViewById(R.id.activity_main_button_unpickall);
        zoomButton = (ImageView) findViewById(R.id.activity_main_button_zoom);
        zoomInButton = (ImageView) findViewById(R.id.activity_main_button_zoom_in);
        zoomOutButton = (ImageView) findViewById(R.id.activity_main_button_zoom_out);
        previewButton = (ImageView) findViewById(R.id.activity_main_button_preview);
        removeAdButton = (ImageView) findViewById(R.id.btnRemoveAd);
        undoButton = (ImageView) findViewById(R.id.btnUndo);
        redoButton = (ImageView) findViewById(R.id.btnRedo);
        mistakeText = (TextView) findViewById(R.id.mistake);
        remainText = (TextView) findViewById(R.id.remain);
        remainText.bringToFront();
        mistakeText.bringToFront();
        // Unpick, unpick-all, undo, redo and zoom stay disabled until the pattern is loaded and
        // message 2 or the view's callbacks enable them.
        unpickButton.setEnabled(false);
        unpickAllButton.setEnabled(false);
        undoButton.setEnabled(false);
        redoButton.setEnabled(false);
        zoomButton.setEnabled(false);
        // The unpick button is wired here to the same id-based dispatch that myClickHandler uses
        // for the other buttons.
        unpickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myClickHandler(v);
            }
        });
        crossStitchView = (CrossStitchView) findViewById(R.id.cross_stitch);
        crossStitchView.setCrossStitchListener(this);
        // The preview widget is registered as the view's preview listener, so the view updates it
        // directly; the activity only toggles it through the preview button.
        crossStitchView.setPreviewListener(previewView);
        buttonContainer = (LinearLayout) findViewById(R.id.activity_main_button_container);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        // Returning true consumes every key, including Back, so keys cannot dismiss the loading
        // dialog, and it also ignores touches outside.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
        progressDialog.setMessage(getString(R.string.loading));
        // The dialog stays up until message 2 reports that loading finished.
        progressDialog.show();

        this.colorRecyclerView = (RecyclerView) findViewById(R.id.quantized_color_recycler_view);
        // The Handler is created on the main thread, so every message runs on the UI thread,
        // including those posted from the loading and saving threads; msg.what selects the step.
        this.handler = new Handler() {
            @Override
            @SuppressWarnings("deprecation")
            public void handleMessage(Message msg) {
                // Count of watched ads to store in case 16. It stays 0 unless the same-day,
                // under-limit branch sets it.
                int mul = 0;
                AdvBgView adView;

                switch (msg.what) {
                    // Loading finished: restore the unpick or protect state, refresh the colour
                    // list and slide the button bar in. The bundle's new flag is true for a fresh
                    // pattern, which skips the mistake, remain and zoom setup because nothing is
                    // stitched yet.
                    case 2:
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // A saved selection of the space character restored unpick mode during
                        // loading, so the view is put back into cut mode with no colour selected.
                        if (stitchMode == StitchMode.CUT) {
                            unpickButton.setSelected(true);
                            protectButton.setEnabled(false);
                            crossStitchView.setStitchMode(stitchMode);
                            crossStitchView.setSelectedChar(' ');
                        } else {
                            // Protect is offered only when the selected colour is not yet
                            // protected.
                            protectButton.setEnabled(!protectedFlags[selectedChar]);
                            crossStitchView.setProtectedMode(protectedFlags[selectedChar]);
                        }
                        colorAdapter.notifyDataSetChanged();
                        // The listener waits until the container has been laid out, so its height
                        // or width is known. It then removes itself, so the slide-in runs once.
                        buttonContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Slides in from its own height below in portrait, or from its own
                                // width to the right in landscape, ending at 0.
                                ObjectAnimator an = ObjectAnimator.ofFloat(buttonContainer, portrait ? "translationY" : "translationX", portrait ? (float) buttonContainer.getHeight() : (float) buttonContainer.getWidth(), 0.0f);
                                an.setInterpolator(new DecelerateInterpolator(2.0f));
                                an.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        buttonContainer.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // Clearing the busy flag only here means Back does nothing
                                        // until the bar has arrived.
                                        isBusy = false;
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {
                                    }
                                });
                                an.start();
                                an.setDuration(500);
                                buttonContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        });
                        lastActiveTime = System.currentTimeMillis();
                        if (!msg.getData().getBoolean("new")) {
                            // Mistakes take priority over the remaining counter. The remaining bar
                            // appears only when fewer than 100 cells are left: 99 shows it and 100
                            // does not.
                            if (crossStitchView.getErrorNum() > 0) {
                                showMistakes(crossStitchView.getErrorNum());
                                unpickAllButton.setEnabled(true);
                            } else if (crossStitchView.getRemainNum() < 100) {
                                showRemain(crossStitchView.getRemainNum());
                            }
                            // A saved overview state triggers the same UI as entering overview by
                            // hand; otherwise the zoom reset button is enabled.
                            if (crossStitchView.isOverview()) {
                                onOverviewChanged(true);
                            } else {
                                zoomButton.setEnabled(true);
                            }
                            unpickButton.setEnabled(true);
                            return;
                        }
                        return;
                    // Save requests: 3 is a silent autosave, 4 the save button, 5 a save before
                    // leaving, and 13 a save after the gallery entry was written. saveStitch
                    // treats each code differently.
                    case 3:
                    case 4:
                    case 5:
                    case 13:
                        saveStitch(msg.what);
                        return;
                    // Result of a button save: close the progress dialog, clear busy, and show the
                    // confirmation only while the screen is still visible.
                    case 6:
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        isBusy = false;
                        if (isInForeground()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(CrossStitchActivity.this);
                            builder.setMessage(getString(R.string.save_complete));
                            builder.setPositiveButton(R.string.ok, null);
                            builder.show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.dialog_posi));
                        }
                        return;
                    // Result of a save before leaving. Imported works return to MainActivity.
                    // Other works broadcast a group update and call onBackPressed again, which now
                    // finds the view saved and leaves.
                    case 7:
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        isBusy = false;
                        Intent intent;
                        if (fromImport) {
                            intent = new Intent(getBaseContext(), MainActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, R.anim.activity_bottom_out);
                            return;
                        }
                        intent = new Intent();
                        intent.setAction("com.elvalia.crossstitch.group_update_action");
                        sendBroadcast(intent);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        onBackPressed();
                        overridePendingTransition(0, R.anim.activity_bottom_out);
                        return;
                    // Re-applies immersive fullscreen; this message is posted 5 seconds after the
                    // system bars reappear.
                    case 8:
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        return;
                    // Attaches the grid and adapter built by the loading thread. Views may only be
                    // changed on the UI thread, so the thread posts this step.
                    case 9:
                        colorRecyclerView.setLayoutManager(gridLayoutManager);
                        colorRecyclerView.setAdapter(colorAdapter);
                        colorRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                        // Every cell gets cellSpacing on its left, right and bottom, and only
                        // cells after the first row get top spacing, so the first row sits flush
                        // with the top edge.
                        colorRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                            @Override
                            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                                int position = parent.getChildAdapterPosition(view);
                                outRect.left = cellSpacing;
                                outRect.right = cellSpacing;
                                outRect.bottom = cellSpacing;
                                if (position >= columnCount) {
                                    outRect.top = cellSpacing;
                                }
                            }
                        });
                        return;
                    // Posted after an ad for the protect action was clicked.
                    case 11:
                        onProtectActionDone();
                        return;
                    // Grants 100 coins and builds a share dialog. The coins line is shown unless
                    // the work's shared value is 1.
                    case 14:
                        UserStats.addCoins(100);
                        ShareFinishDialog dialog = new ShareFinishDialog(getBaseContext());
                        dialog.setCoinsVisible(stitch.getShared() == null || stitch.getShared().intValue() != 1);
                        if (isInForeground()) {
                            final AlertDialog alertDialog = dialog.create();
                            // Stays true unless the publish button is pressed. The dismiss
                            // listener shows the coin animation only while it is true.
                            final boolean[] publishClicked = new boolean[]{true};
                            dialog.setClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    switch (v.getId()) {
                                        case R.id.price:
                                            publishClicked[0] = false;
                                            alertDialog.setOnDismissListener(null);
                                            Intent intent = new Intent(getBaseContext(), PublishActivity.class);
                                            intent.putExtra("id", stitch.getUniqueId());
                                            intent.putExtra("wid", stitch.getId());
                                            intent.putExtra("show_coins", false);
                                            startActivity(intent);
                                            overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg);
                                            break;
                                    }
                                    alertDialog.dismiss();
                                }
                            });
                            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    if (isInForeground() && publishClicked[0]) {
                                        new AnimatedDialog.Builder(CrossStitchActivity.this).setCoins(100).show();
                                    }
                                }
                            });
                            return;
                        }
                        return;
                    case 15:
                        // Show the watch-ad button only after the cooldown and while under the daily limit
                        SharedPreferences prefs = PrefsUtil.getPrefs(context);
                        if (!AppSettings.isVip && !AppSettings.isSubscribed) {
                            // watch_time holds the earliest moment another ad may be offered, and
                            // case 16 stores a future time there. A positive difference therefore
                            // means the cooldown has passed.
                            long lastWatch = prefs.getLong("watch_time", 0);
                            int watchCount = prefs.getInt("watch_times", 0);
                            long sinceLastWatch = System.currentTimeMillis() - lastWatch;
                            // If a new calendar day has started since that moment, the daily count
                            // resets to 0 both in preferences and locally.
                            if (sinceLastWatch > 0 && DayUtils.toDayIndex(System.currentTimeMillis()) > DayUtils.toDayIndex(lastWatch)) {
                                PrefsUtil.putInt(context, "watch_times", 0);
                                watchCount = 0;
                            }
                            // Under the limit with an ad ready, the view slides in and watch_time
                            // is stamped with now. With no ad ready, the view is hidden and
                            // availability is polled every 20 seconds through message 17.
                            if (sinceLastWatch > 0 && watchCount < AppSettings.maxWatchTimes) {
                                if (AdManager.isAdReady()) {
                                    PrefsUtil.putLong(context, "watch_time", System.currentTimeMillis());
                                    if (watchAdView.getVisibility() != View.VISIBLE) {
                                        showWatchAdView();
                                    }
                                    return;
                                }
                                if (watchAdView.getVisibility() == View.VISIBLE) {
                                    hideWatchAdView();
                                }
                                handler.sendEmptyMessageDelayed(17, 20000);
                                return;
                            }
                            if (watchAdView.getVisibility() == View.VISIBLE) {
                                hideWatchAdView();
                            }
                            return;
                        }
                        // VIP and subscribed users get the button hidden.
                        if (watchAdView.getVisibility() == View.VISIBLE) {
                            hideWatchAdView();
                        }
                        return;
                    case 16:
                        // Reward the watched ad and work out when the next one may be watched
                        UserStats.addCoins(AppSettings.watchAdCoins);
                        hideWatchAdView();
                        if (msg.getData() == null || (msg.getData().getBoolean("showAnimator", true) && isInForeground())) {
                            new AnimatedDialog.Builder(CrossStitchActivity.this).setCoins(AppSettings.watchAdCoins).show();
                        }
                        int watchTime = PrefsUtil.getInt(context, "watch_times", 0);
                        long lastWatchTime;
                        // There are three outcomes. If the cooldown end falls on a later day than
                        // the stored time, the count restarts at 0. If the count is below the
                        // limit minus one, it becomes count+1 with the normal cooldown. Otherwise
                        // 0 is stored and the next offer waits for the next day's start. For
                        // example, with a limit of 3 and a count of 1, 1 < 2 so 2 is stored; with
                        // a count of 2, the next day's start is used.
                        if (DayUtils.toDayIndex(System.currentTimeMillis() + AppSettings.watchAdDelaySeconds * 1000) > DayUtils.toDayIndex(PrefsUtil.getLong(context, "watch_time", 0L))) {
                            lastWatchTime = System.currentTimeMillis() + AppSettings.watchAdDelaySeconds * 1000;
                        } else if (watchTime < AppSettings.maxWatchTimes - 1) {
                            mul = watchTime + 1;
                            lastWatchTime = System.currentTimeMillis() + AppSettings.watchAdDelaySeconds * 1000;
                        } else {
                            lastWatchTime = DayUtils.nextDayStartMillis(System.currentTimeMillis());
                        }
                        PrefsUtil.putInt(context, "watch_times", mul);
                        PrefsUtil.putLong(context, "watch_time", lastWatchTime);
                        // At that time the alarm broadcasts the watch_ad action, which the
                        // receiver turns into message 15 to offer the button again.
                        scheduleWatchAdAlarm(lastWatchTime);
                        return;
                    // Retry loop while no ad is loaded: check every 20 seconds and hand over to 15
                    // once one is ready.
                    case 17:
                        if (AdManager.isAdReady()) {
                            handler.sendEmptyMessage(15);
                            return;
                        } else {
                            handler.sendEmptyMessageDelayed(17, 20000);
                            return;
                        }
                    // Shows the banner and the remove-ad button only when the layout has an ad
                    // container.
                    case 18:
                        adView = (AdvBgView) findViewById(R.id.ad_view);
                        if (adView != null) {
                            adView.showBanner();
                            removeAdButton.setVisibility(View.VISIBLE);
                            AdManager.showBanner(CrossStitchActivity.this);
                            return;
                        }
                        return;
                    // Hides the banner after the user paid to remove ads for this work.
                    case 19:
                        removeAdButton.setVisibility(View.GONE);
                        AdManager.hideBanner(CrossStitchActivity.this);
                        return;
                    default:
                        return;
                }
            }
        };
        // Loading runs off the UI thread: it sizes the colour grid, reads the work, decodes or
        // restores the pattern in the view, and finally posts message 2. A missing work or pattern
        // finishes the activity.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean fromList = true;
                Point size = new Point();
                getWindowManager().getDefaultDisplay().getSize(size);
                if (portrait) {
                    // Portrait grid example at 1 px per dp on a 360 px screen: width is 340,
                    // columnCount is 340/40 = 8, spare width is 340 - 8*38 = 36, and cellSpacing
                    // is 36/8/2 = 2 px on each side.
                    int width = size.x - getResources().getDimensionPixelOffset(R.dimen.dimen_20dp);
                    columnCount = width / getResources().getDimensionPixelOffset(R.dimen.dimen_40dp);
                    cellSpacing = ((width - (columnCount * getResources().getDimensionPixelOffset(R.dimen.dimen_38dp))) / columnCount) / 2;
                    cellHeight = getResources().getDimensionPixelOffset(R.dimen.dimen_38dp);
                } else {
                    columnCount = 4;
                    cellSpacing = getResources().getDimensionPixelOffset(R.dimen.dimen_2dp);
                    // Landscape height: take the screen height minus three 40dp rows, the preview
                    // and 8dp, add one spacing, divide across 8 rows, then subtract the two
                    // spacings per cell. If that remainder were 398 px with 2 px spacing,
                    // (398+2)/8 = 50, and 50 - 4 = 46 px.
                    cellHeight = (((((size.y - (getResources().getDimensionPixelSize(R.dimen.dimen_40dp) * 3)) - getResources().getDimensionPixelSize(R.dimen.preview_size)) - getResources().getDimensionPixelSize(R.dimen.dimen_8dp)) + cellSpacing) / 8) - (cellSpacing * 2);
                }
                cache = ImageLoader.getInstance();
                // The id extra selects the work record. The new, g_id, import and sub extras
                // change how loading, saving and leaving behave below.
                long id = getIntent().getLongExtra("id", -1);
                isNewStitch = getIntent().getBooleanExtra("new", false);
                groupId = getIntent().getLongExtra("g_id", -1);
                fromImport = getIntent().getBooleanExtra("import", false);
                fromSubscription = getIntent().getBooleanExtra("sub", false);
                workRepository = new WorkRepository();
                crossStitchRepository = new CrossStitchRepository();
                stitch = workRepository.getWork(id);
                if (stitch == null) {
                    finish();
                    return;
                }
                // The banner is requested only when banners are enabled, the user has neither VIP
                // nor a subscription, and the work is new or has not had ads removed. In addition,
                // either the screen is portrait or the portrait-only subscription check is false.
                if (AppSettings.showBannerAd && !AppSettings.isVip && !AppSettings.isSubscribed && ((isNewStitch || stitch.getRemoveAd() == null || stitch.getRemoveAd().intValue() == 0) && (!SubscriptionChecker.shouldShowDialogInPortrait(getBaseContext()) || portrait))) {
                    handler.sendEmptyMessage(18);
                }
                // The arrays start at the stored colour count and may be replaced below if the
                // loaded palette has a different size.
                colors = new int[stitch.getColors()];
                finishedFlags = new boolean[stitch.getColors()];
                protectedFlags = new boolean[stitch.getColors()];
                gridLayoutManager = new GridLayoutManagerWrapper(context, columnCount);
                colorAdapter = new ColorAdapter(CrossStitchActivity.this, CrossStitchActivity.this);
                // Attaching the adapter is posted to the UI thread while loading continues here.
                handler.sendEmptyMessage(9);
                List<Integer> pickedList;
                // && binds tighter than ||, so a fresh load from the pixel bitmap happens in three
                // cases: the work has neither position data nor a stitch record, the work is new,
                // or it came from a group.
                if (TextUtils.isEmpty(stitch.getPositionData()) && stitch.getCrossStitchId() == null || isNewStitch || groupId != -1) {
                    Bitmap originalBm = BitmapFactory.decodeFile(stitch.getPixelsBitmap());
                    pickedList = crossStitchView.loadPattern(originalBm);
                    fromList = false;
                } else {
                    CrossStitch data;
                    // A stored stitch record takes precedence over the serialized position file.
                    if (stitch.getCrossStitchId() != null) {
                        CrossStitch2 crossStitch = crossStitchRepository.getCrossStitch(stitch.getCrossStitchId());
                        pickedList = crossStitchView.restoreState(crossStitch);
                        protectedFlags = crossStitch.getProtectesArray();
                    } else {
                        // A failed read is tried once more; if both reads fail, the activity
                        // closes.
                        data = (CrossStitch) FileUtils.loadSerializable(stitch.getPositionData());
                        if (data == null) {
                            data = (CrossStitch) FileUtils.loadSerializable(stitch.getPositionData());
                            if (data == null) {
                                handler.sendEmptyMessage(10);
                                finish();
                                return;
                            }
                        }
                        pickedList = crossStitchView.loadStitch(data);
                        protectedFlags = data.getProtectes();
                    }
                    // Saved selections above the space character are out of range and reset to the
                    // first colour; exactly a space means unpick mode was active.
                    selectedChar = crossStitchView.getSelectedChar();
                    if (selectedChar > ' ') {
                        selectedChar = 0;
                    } else if (selectedChar == ' ') {
                        stitchMode = StitchMode.CUT;
                    }
                }
                // The finished flags always come from the view, whichever path loaded the pattern.
                finishedFlags = crossStitchView.getFinished();
                if (pickedList == null) {
                    finish();
                    return;
                }
                // When the palette size differs from the stored count, colors is resized, and
                // protectedFlags too if its length no longer matches. Resizing protectedFlags
                // clears all protection.
                if (colors.length != pickedList.size()) {
                    colors = new int[pickedList.size()];
                    if (protectedFlags.length != colors.length) {
                        protectedFlags = new boolean[colors.length];
                    }
                }
                for (int i = 0; i < pickedList.size(); i++) {
                    colors[i] = pickedList.get(i).intValue();
                }
                // Imported works are saved immediately through message 3.
                if (fromImport) {
                    handler.sendEmptyMessage(3);
                }
                // new is the inverse of fromList, so it is true only after a fresh bitmap load.
                Message msg = new Message();
                msg.what = 2;
                Bundle bundle = new Bundle();
                bundle.putBoolean("new", !fromList);
                msg.setData(bundle);
                handler.sendMessage(msg);
                // The watch-ad check starts 2 seconds after loading, and only when watching is
                // allowed at all.
                AppInitializer.setDefaultLimits();
                if (AppSettings.maxWatchTimes > 0) {
                    handler.sendEmptyMessageDelayed(15, 2000);
                }
            }
        };
        new Thread(runnable).start();
        // Broadcasts the update_mywork action once, each time the screen is created.
        Intent intent = new Intent();
        intent.setAction("com.elvalia.crossstitch.update_mywork_action");
        sendBroadcast(intent);
        // The watch_ad alarm is always handled. Invite and coin broadcasts show dialogs only while
        // the activity is resumed and not destroyed.
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.elvalia.crossstitch.watch_ad".equals(intent.getAction())) {
                    handler.sendEmptyMessage(15);
                    return;
                }
                if (isResumedState()) {
                    if ("com.elvalia.crossstitch.invite_action".equals(intent.getAction())) {
                        int coins = intent.getIntExtra("coins", 0);
                        String name = intent.getStringExtra("name");
                        InviterDialog dialog = new InviterDialog(CrossStitchActivity.this);
                        dialog.showInviteMessage(name, coins);
                        dialog.create();
                    } else if ("com.elvalia.crossstitch.show_get_coins_dialog_action".equals(intent.getAction())) {
                        new AnimatedDialog.Builder(CrossStitchActivity.this).setCoins(intent.getIntExtra("coins", 0)).show();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.elvalia.crossstitch.show_get_coins_dialog_action");
        filter.addAction("com.elvalia.crossstitch.watch_ad");
        filter.addAction("com.elvalia.crossstitch.invite_action");
        registerReceiver(this.receiver, filter);
    }

    /**
     * Resumed means between onResume and onPause; on API 21 and later, a destroyed activity also
     * counts as not resumed. isInForeground applies the same test.
     */
    @TargetApi(21)
    private boolean isResumedState() {
        if (Build.VERSION.SDK_INT >= 21) {
            return this.isVisible && !isDestroyed();
        } else {
            return this.isVisible;
        }
    }

    /**
     * RTC alarms do not wake the device. The broadcast PendingIntent always uses request code 0
     * and the same action, so each call replaces the previously scheduled alarm.
     */
    private void scheduleWatchAdAlarm(long triggerAtMillis) {
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, triggerAtMillis, PendingIntent.getBroadcast(this, 0, new Intent("com.elvalia.crossstitch.watch_ad"), 0));
    }

    /**
     * Codes 4 and 5 show a blocking progress dialog and mark the screen busy; 3, 13 and 20 save
     * silently. The saved flag is set before the thread starts, so onStop and onBackPressed at
     * once treat the work as saved.
     */
    private void saveStitch(final int buttonId) {
        if (buttonId == 4 || buttonId == 5) {
            if (this.progressDialog == null) {
                this.progressDialog = new ProgressDialog(this);
                this.progressDialog.setCanceledOnTouchOutside(false);
            }
            this.progressDialog.setMessage(getString(R.string.saving));
            this.progressDialog.show();
            this.isBusy = true;
        }
        this.crossStitchView.setSaved(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The first save of a new stitch opened from a group copies the work's fields into
                // a new record and links it to the group. stitch then switches to the stored copy,
                // so later saves update that copy.
                if (isNewStitch && groupId != -1) {
                    WorkRepository workRepository = new WorkRepository();
                    Design newMywork = new Design();
                    newMywork.setColors(stitch.getColors());
                    newMywork.setWidth(stitch.getWidth());
                    newMywork.setHeight(stitch.getHeight());
                    newMywork.setUniqueId(stitch.getUniqueId());
                    newMywork.setSrcBitmap(stitch.getSrcBitmap());
                    newMywork.setShared(stitch.getShared());
                    newMywork.setCopyright(stitch.getCopyright());
                    newMywork.setFileBaseData("share_link");
                    newMywork.setEnable(fromSubscription ? 2 : 1);
                    newMywork.setPixelsBitmap(stitch.getPixelsBitmap());
                    stitch = workRepository.getWork(workRepository.linkWorkToGroup(newMywork, groupId));
                    isNewStitch = false;
                }
                // Without a stitch record, a new one is inserted from the view's data. If there
                // was no position file, a fill bitmap path is created from the current time;
                // otherwise the old serialized file is deleted and cleared, so only the record is
                // used from now on.
                if (stitch.getCrossStitchId() == null) {
                    if (stitch.getPositionData() == null) {
                        stitch.setFillBitmap(getFilesDir().getAbsolutePath() + File.separator + "fill_bitmap" + File.separator + System.currentTimeMillis());
                    } else {
                        new File(stitch.getPositionData()).delete();
                        stitch.setPositionData(null);
                    }
                    long id = crossStitchRepository.insertCrossStitch(crossStitchView.getData());
                    // enable is set to 2 for a work opened with the sub flag and 1 otherwise.
                    stitch.setEnable(!fromSubscription ? 1 : 2);
                    stitch.setCrossStitchId(id);
                } else {
                    // An existing record is read back, overwritten with the view's state and
                    // updated.
                    CrossStitch2 crossStitch = crossStitchRepository.getCrossStitch(stitch.getCrossStitchId());
                    crossStitchView.saveState(crossStitch);
                    crossStitchRepository.updateCrossStitch(crossStitch);
                }
                // Only for unfinished works with a recorded active time, milliseconds is set to
                // the time since the stored time stamp; the stamp is then moved to now.
                if (!(lastActiveTime == 0 || stitch == null || stitch.getFinished() != 0)) {
                    stitch.setMilliseconds(System.currentTimeMillis() - stitch.getTime());
                    lastActiveTime = System.currentTimeMillis();
                }
                stitch.setTime(System.currentTimeMillis());
                // Code 20 comes from the remove-ad unlock. It marks this work, so the banner check
                // in the loading thread skips it when the work is reopened.
                if (buttonId == 20) {
                    stitch.setRemoveAd(1);
                }
                workRepository.updateWork(stitch);
                // After a gallery save (code 13), the gallery image is copied as the fill bitmap
                // if one exists. Every other code writes the view's current fill bitmap.
                if (buttonId == 13) {
                    Work2 work = new GalleryRepository().getGallery(stitch.getUniqueId());
                    if (work != null) {
                        FileUtils.copyFile(work.getPath(), stitch.getFillBitmap());
                    } else {
                        FileUtils.saveBitmapToFile(crossStitchView.getFillBitmap(), new File(stitch.getFillBitmap()));
                    }
                } else {
                    FileUtils.saveBitmapToFile(crossStitchView.getFillBitmap(), new File(stitch.getFillBitmap()));
                }
                // The image cache entry for that path is dropped, so the next load reads the new
                // file.
                cache.remove(stitch.getFillBitmap());
                // Only button saves report back: 4 posts the confirmation and 5 the leave step.
                switch (buttonId) {
                    case 4:
                        handler.sendEmptyMessage(6);
                        return;
                    case 5:
                        handler.sendEmptyMessage(7);
                        return;
                    default:
                        return;
                }
            }
        }).start();
    }

    /**
     * Runs on message 11 after a protect ad and repeats the steps of applyPendingAction. In
     * addition, it checks the index against the array length and clears the recycled view pool, so
     * no cached cell keeps the unprotected look.
     */
    private void onProtectActionDone() {
        handler.sendEmptyMessage(3);
        if (pendingAction == 2) {
            if (selectedChar < protectedFlags.length) {
                protectedFlags[selectedChar] = true;
            }
            colorRecyclerView.getRecycledViewPool().clear();
            colorAdapter.notifyDataSetChanged();
            crossStitchView.setProtectedMode(true);
            protectButton.setEnabled(false);
        } else if (pendingAction == 1) {
            crossStitchView.clearErrors();
            redoButton.setEnabled(false);
            undoButton.setEnabled(false);
        } else {
            handler.sendEmptyMessage(19);
            saveStitch(20);
        }
    }

    /**
     * If an ad is ready, shows it and reacts to its events. Otherwise only the watch-ad reward
     * (16) goes ahead, without the coin animation, and other actions do nothing.
     */
    private void showAdThen(final int action) {
        if (AdManager.isAdReady()) {
            isBusy = true;
            adPendingAfterClose = false;
            AdManager.setAdListener(new AdEventListener() {
                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdFailed() {
                    isBusy = false;
                    AdManager.setAdListener(null);
                    // After a click, a failure still grants the watch-ad reward a second later;
                    // any other failure just rechecks the button state.
                    if (action == 16 && adPendingAfterClose) {
                        handler.sendEmptyMessageDelayed(action, 1000);
                    } else {
                        handler.sendEmptyMessageDelayed(15, 1000);
                    }
                    adPendingAfterClose = false;
                }

                @Override
                public void onAdShown() {
                }

                // A click performs the unlock action at once (for example, 11 protects the
                // colour); the watch-ad reward is not sent here.
                @Override
                public void onAdClicked() {
                    if (action != 16) {
                        handler.sendEmptyMessage(action);
                    }
                    isBusy = false;
                    adPendingAfterClose = true;
                }

                @Override
                public void onAdClosed() {
                    // Closing clears busy and detaches the listener, so later ads do not repeat
                    // this action.
                    isBusy = false;
                    AdManager.setAdListener(null);
                }
            });
            AdManager.showAd();
        } else if (action == 16) {
            Message message = new Message();
            message.what = 16;
            Bundle data = new Bundle();
            data.putBoolean("showAnimator", false);
            message.setData(data);
            handler.sendMessage(message);
        }
    }

    /**
     * Slides the watch-ad view right by its measured width and hides it at the end, the reverse of
     * showWatchAdView.
     */
    private void hideWatchAdView() {
        ObjectAnimator an = ObjectAnimator.ofFloat(watchAdView, "translationX", 0.0f, (float) watchAdView.getMeasuredWidth());
        an.setInterpolator(new DecelerateInterpolator(2.0f));
        an.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                watchAdView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        an.start();
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // If either the navigation bar or the status bar is visible again, immersive mode is
        // restored after 5 seconds through message 8.
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        if ((visibility & hidden) != hidden) {
            this.handler.sendEmptyMessageDelayed(8, 5000);
        }
    }

    private void showWatchAdView() {
        ((TextView) findViewById(R.id.watch_ad_coins)).setText(String.format(Locale.US, "+%d", AppSettings.watchAdCoins));
        // After setting the coin label, starts the view one full width off to the right and slides
        // it to 0; it becomes visible as the animation starts.
        ObjectAnimator an = ObjectAnimator.ofFloat(this.watchAdView, "translationX", (float) this.watchAdView.getMeasuredWidth(), 0.0f);
        an.setInterpolator(new DecelerateInterpolator(2.0f));
        an.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                watchAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        an.start();
    }

    /**
     * Dispatches every screen button by view id.
     */
    public void myClickHandler(View v) {
        switch (v.getId()) {
            case R.id.activity_main_button_preview:
                this.previewView.setEnabled(!this.previewView.isEnabled());
                return;
            case R.id.activity_main_button_protect:
                showUnlockDialog(2);
                return;
            case R.id.activity_main_button_unpick:
                // Unpick mode: protect is disabled and the view switches to cut mode with no
                // colour. If a colour was selected (index below 32), its cell is refreshed before
                // selectedChar becomes the space sentinel.
                this.protectButton.setEnabled(false);
                v.setSelected(true);
                this.stitchMode = StitchMode.CUT;
                this.crossStitchView.setStitchMode(this.stitchMode);
                this.crossStitchView.setSelectedChar(' ');
                if (this.selectedChar < ' ') {
                    this.colorAdapter.notifyItemChanged(this.selectedChar);
                }
                this.selectedChar = ' ';
                return;
            case R.id.activity_main_button_unpickall:
                showUnlockDialog(1);
                return;
            case R.id.activity_main_button_zoom:
                this.crossStitchView.resetZoom();
                this.zoomButton.setEnabled(false);
                return;
            case R.id.activity_main_button_zoom_in:
                this.crossStitchView.zoomIn();
                return;
            case R.id.activity_main_button_zoom_out:
                this.crossStitchView.zoomOut();
                return;
            case R.id.btnBack:
                onBackPressed();
                return;
            case R.id.btnRedo:
                // The value that undo or redo returns decides whether its button stays enabled.
                redoButton.setEnabled(crossStitchView.redo());
                return;
            case R.id.btnRemoveAd:
                showUnlockDialog(3);
                return;
            case R.id.btnTips:
                startActivity(new Intent(this.context, TipsActivity.class));
                overridePendingTransition(R.anim.activity_bottom_in, 0);
                return;
            case R.id.btnUndo:
                undoButton.setEnabled(crossStitchView.undo());
                return;
            case R.id.buttonSave:
                saveStitch(4);
                return;
            case R.id.mistake:
                crossStitchView.focusNextError();
                return;
            case R.id.remain:
                this.crossStitchView.focusNextUnfinished();
                return;
            case R.id.watch_ad:
                showAdThen(16);
                return;
            default:
                return;
        }
    }

    /**
     * Remembers the action, then prices it: protect costs Settings.protectPrice, clearing costs
     * one coin per mistake (7 mistakes cost 7), and remove-ad costs 500. Protecting needs a
     * selected colour; in unpick mode the dialog is not shown, but pendingAction has already
     * changed.
     */
    private void showUnlockDialog(int action) {
        this.pendingAction = action;
        int price = action == 2 ? Settings.protectPrice : action == 1 ? crossStitchView.getErrorNum() : 500;
        TipDialog dialog = new TipDialog(this);
        dialog.setPrice(price);
        dialog.setType(action);
        if (action == 2) {
            if (this.selectedChar >= ' ') {
                return;
            }
            dialog.setThreadSymbol(CrossStitchView.SYMBOLS[this.selectedChar]);
        }
        dialog.setPurchaseListener(this);
        dialog.create();
    }

    /**
     * Completes an unlock paid with coins or granted for free.
     */
    private void applyPendingAction() {
        // This method runs on the UI thread, so the queued autosave runs only after it returns and
        // saves the updated protection or cleared mistakes.
        this.handler.sendEmptyMessage(3);
        if (this.pendingAction == 2) {
            this.protectedFlags[this.selectedChar] = true;
            this.colorAdapter.notifyDataSetChanged();
            this.crossStitchView.setProtectedMode(true);
            this.protectButton.setEnabled(false);
        } else if (this.pendingAction == 1) {
            this.crossStitchView.clearErrors();
            this.redoButton.setEnabled(false);
            this.undoButton.setEnabled(false);
        } else {
            this.handler.sendEmptyMessage(19);
            saveStitch(20);
        }
    }

    /**
     * Coin shop opened from the tip dialog. Any previous purchase helper is unregistered before a
     * new one is created, and spendAfterPurchase is cleared, so closing the shop reopens the tip
     * dialog.
     */
    @Override
    public void onAddCoins() {
        this.spendAfterPurchase = false;
        if (this.purchaseHelper != null) {
            this.purchaseHelper.unregister();
        }
        this.purchaseHelper = new PurchaseDialog(this);
        this.purchaseHelper.setListener(this);
        if (this.portrait) {
            new PurchaseCoinsDialog(this, this.purchaseHelper).create();
        } else {
            new PurchaseCoinsGridDialog(this, this.purchaseHelper).create();
        }
    }

    /**
     * Free path: protect needs an ad, with message 11 sent after a click, and clearing uses up one
     * free clear. Remove-ad has no free path.
     */
    @Override
    public void onFreeOption() {
        if (this.pendingAction == 2) {
            showAdThen(11);
        } else if (this.pendingAction == 1) {
            UserStats.decrementClears();
            applyPendingAction();
        }
    }

    /**
     * The price is worked out the same way as in showUnlockDialog. With too few coins, the shop
     * opens with spendAfterPurchase set; otherwise the coins are spent and the action applied.
     */
    @Override
    public void onPayWithCoins() {
        int price;
        if (this.pendingAction == 2) {
            price = Settings.protectPrice;
        } else if (this.pendingAction == 1) {
            price = crossStitchView.getErrorNum();
        } else {
            price = 500;
        }
        if (UserStats.getCoins() < price) {
            this.spendAfterPurchase = true;
            if (this.purchaseHelper != null) {
                this.purchaseHelper.unregister();
            }
            this.purchaseHelper = new PurchaseDialog(this);
            this.purchaseHelper.setListener(this);
            if (this.portrait) {
                new PurchaseCoinsDialog(this, this.purchaseHelper).create();
            } else {
                new PurchaseCoinsGridDialog(this, this.purchaseHelper).create();
            }
        } else {
            UserStats.spendCoins(price);
            applyPendingAction();
        }
    }

    /**
     * Shows the in-place subscription dialog when the checker asks for it, where the portrait
     * variant counts only in portrait; otherwise opens SubscribeActivity with request code 458.
     */
    @Override
    public void onSubscribe() {
        if (portrait && SubscriptionChecker.shouldShowDialogInPortrait(this) || SubscriptionChecker.shouldShowDialog(this)) {
            SubscriptionDialog dialog = new SubscriptionDialog(this);
            dialog.setListener(this);
            dialog.create();
            return;
        }
        startActivityForResult(new Intent(this, SubscribeActivity.class), 458);
        overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg);
    }

    /**
     * Called when the coin shop closes. After a shortfall from onPayWithCoins, it charges and
     * applies at once. After onAddCoins, it reopens the tip dialog at the same price, except that
     * for protect nothing is shown when no colour is selected.
     */
    @Override
    public void onDialogDismissed(int dismissCode) {
        int price;
        if (this.pendingAction == 2) {
            price = Settings.protectPrice;
        } else if (this.pendingAction == 1) {
            price = crossStitchView.getErrorNum();
        } else {
            price = 500;
        }
        if (this.spendAfterPurchase) {
            UserStats.spendCoins(price);
            applyPendingAction();
            return;
        }
        TipDialog dialog = new TipDialog(this);
        dialog.setPrice(price);
        dialog.setType(this.pendingAction);
        if (this.pendingAction == 2) {
            if (this.selectedChar >= ' ') {
                return;
            }
            dialog.setThreadSymbol(CrossStitchView.SYMBOLS[this.selectedChar]);
        }
        dialog.setPurchaseListener(this);
        dialog.create();
    }

    /**
     * The subscription buttons start the billing flow with this activity as purchase listener, and
     * onDestroy removes that listener.
     */
    @Override
    public void onMonthlyClick() {
        BillingManager.getInstance().launchPurchaseFlow(this, BillingManager.SUBSCRIPTION_MONTHLY, this, false);
    }

    @Override
    public void onYearlyClick() {
        BillingManager.getInstance().launchPurchaseFlow(this, BillingManager.SUBSCRIPTION_YEARLY, this, false);
    }

    /**
     * Shows the billing error's string resource in a plain alert.
     */
    @Override
    public void onPurchaseError(int errorId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errorId);
        builder.setPositiveButton(R.string.sure, null);
        builder.show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.dialog_posi));
    }

    @Override
    public void onPurchaseSuccess(int request, String day) {
    }

    /**
     * A successful subscription with a token, while subscribed, promotes the user to VIP and
     * persists the flag under vip_user.
     */
    @Override
    public void onSubscriptionChanged(boolean success, String token) {
        if (token != null && success && AppSettings.isSubscribed) {
            PrefsUtil.putBoolean(this, "vip_user", true);
            AppSettings.isVip = true;
        }
    }

    /**
     * Leaves unpick mode and selects a colour, refreshing the previously selected cell first.
     */
    @Override
    public void onColorSelected(int pos) {
        this.unpickButton.setSelected(false);
        this.stitchMode = StitchMode.STITCH;
        this.crossStitchView.setStitchMode(this.stitchMode);
        if (this.selectedChar < ' ') {
            this.colorAdapter.notifyItemChanged(this.selectedChar);
        }
        // Protect is offered only for a colour that is neither protected nor finished.
        this.protectButton.setEnabled((this.protectedFlags[pos] || this.finishedFlags[pos]) ? false : true);
        // The view gets the selection only while the zoom reset button is enabled. Otherwise
        // onOverviewChanged applies it when the overview closes.
        if (this.zoomButton.isEnabled()) {
            this.crossStitchView.setSelectedChar((char) pos);
            this.crossStitchView.setProtectedMode(this.protectedFlags[pos]);
        }
        this.selectedChar = pos;
    }

    /**
     * 0 is the lowest zoom: the preview button is hidden and only zoom-in is allowed. 1 is in
     * between, with all zoom buttons enabled and the preview button shown. 2 is the highest, with
     * zoom-in disabled. Other values change nothing.
     */
    @Override
    public void onZoomLevelChanged(int zoomedState) {
        if (zoomedState == 0) {
            if (this.previewButton.getVisibility() == View.VISIBLE) {
                this.previewButton.setVisibility(View.INVISIBLE);
            }
            this.zoomOutButton.setEnabled(false);
            this.zoomInButton.setEnabled(true);
            this.zoomButton.setEnabled(false);
        } else if (zoomedState == 1) {
            if (this.previewButton.getVisibility() != View.VISIBLE) {
                this.previewButton.setVisibility(View.VISIBLE);
            }
            this.zoomOutButton.setEnabled(true);
            this.zoomInButton.setEnabled(true);
            this.zoomButton.setEnabled(true);
        } else if (zoomedState == 2) {
            this.zoomOutButton.setEnabled(true);
            this.zoomInButton.setEnabled(false);
            this.zoomButton.setEnabled(true);
        }
    }

    @Override
    public void hideRemain() {
        if (this.remainText.getVisibility() == View.VISIBLE) {
            animateBottomBar(this.remainText, false);
        }
    }

    /**
     * Slides a bar vertically between its laid-out position and a distance equal to its bottom
     * above it, which places it fully beyond the parent's top edge.
     */
    private void animateBottomBar(final View v, final boolean show) {
        float distance = (float) (-v.getBottom());
        ObjectAnimator an = ObjectAnimator.ofFloat(v, "translationY", show ? distance : 0.0f, show ? 0.0f : distance);
        an.setInterpolator(new DecelerateInterpolator());
        an.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                v.setVisibility(View.VISIBLE);
                v.bringToFront();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!show) {
                    v.setVisibility(View.INVISIBLE);
                }
                // The mistakes bar and the remaining bar are kept apart. Showing mistakes hides
                // the remaining bar; hiding mistakes disables unpick-all and brings back the
                // remaining bar when 1 to 99 cells are left.
                if (v == mistakeText) {
                    if (show) {
                        hideRemain();
                    } else {
                        unpickAllButton.setEnabled(false);
                        int remain = crossStitchView.getRemainNum();
                        if (remain < 100 && remain > 0) {
                            showRemain(remain);
                        }
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        an.start();
    }

    /**
     * Resuming starts a new visible span for play time and resets the active-time marker.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.isVisible = true;
        this.resumeTime = System.currentTimeMillis();
        this.lastActiveTime = this.resumeTime;
    }

    /**
     * Pausing updates the work's milliseconds the same way a save does and adds this visible span
     * to playTimeElapsed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.isVisible = false;
        if (!(this.lastActiveTime == 0 || this.stitch == null || this.stitch.getFinished() != 0)) {
            this.stitch.setMilliseconds(System.currentTimeMillis() - this.stitch.getTime());
            this.lastActiveTime = System.currentTimeMillis();
        }
        this.playTimeElapsed = (int) (((long) this.playTimeElapsed) + (System.currentTimeMillis() - this.resumeTime));
    }

    /**
     * Destroying releases the purchase helper, billing listener, receiver and banner, ignoring
     * failures to unregister the receiver, and folds the visible time into the global play time.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the 20 s wait for an ad, which would otherwise go on after the screen has closed.
        this.handler.removeMessages(17);
        if (this.purchaseHelper != null) {
            this.purchaseHelper.unregister();
        }
        BillingManager.getInstance().removeListener(this);
        if (this.receiver != null) {
            try {
                unregisterReceiver(this.receiver);
            } catch (Exception e) {
            }
            this.receiver = null;
        }
        // play_time is counted in seconds until it passes 1800, then set to -1 and no longer
        // counted. For example, 1700 plus 150000 ms elapsed gives 1850, which becomes -1.
        if (Settings.playTime != -1) {
            Settings.playTime = (int) (((long) Settings.playTime) + (((long) this.playTimeElapsed) / 1000));
            if (Settings.playTime > 1800) {
                Settings.playTime = -1;
            }
            PrefsUtil.putInt(this, "play_time", Settings.playTime);
        }
        AdManager.removeBanner(this);
    }

    /**
     * Autosaves with code 3 before the activity stops if the view has unsaved changes, and closes
     * any progress dialog still showing.
     */
    @Override
    protected void onStop() {
        if (!this.crossStitchView.isSaved()) {
            saveStitch(3);
        }
        super.onStop();
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    @TargetApi(21)
    private boolean isInForeground() {
        if (Build.VERSION.SDK_INT >= 21) {
            return this.isVisible && !isDestroyed();
        } else {
            return this.isVisible;
        }
    }

    /**
     * Back does nothing while busy. A saved work leaves at once; an unsaved one is saved first
     * through message 5, and its completion (message 7) calls this method again.
     */
    @Override
    public void onBackPressed() {
        if (!this.isBusy) {
            if (this.crossStitchView.isSaved()) {
                if (this.progressDialog != null) {
                    this.progressDialog.dismiss();
                }
                if (this.fromImport) {
                    startActivity(new Intent(this, MainActivity.class));
                    overridePendingTransition(0, R.anim.activity_bottom_out);
                    return;
                }
                Intent intent = new Intent();
                intent.setAction("com.elvalia.crossstitch.group_update_action");
                sendBroadcast(intent);
                // Each exit counts towards the rating prompt, and the result is left in
                // Settings.ratePending.
                Settings.ratePending = shouldShowRating();
                super.onBackPressed();
                overridePendingTransition(0, R.anim.activity_bottom_out);
                return;
            }
            this.handler.sendEmptyMessage(5);
        }
    }

    // True on the 3rd, 6th, 12th, 24th, 48th and 96th exit
    private boolean shouldShowRating() {
        // The counter is stored before the check, so every exit is counted, including those after
        // the 96th.
        int counter = PrefsUtil.getInt(this, "rate_counter", 0) + 1;
        PrefsUtil.putInt(this, "rate_counter", counter);
        for (int i = 0; i < 6; i++) {
            if (counter == 3 << i) {
                return true;
            }
        }
        return false;
    }

    /**
     * The view calls this with the current error count. The bar animates in only when hidden;
     * later calls just update the text.
     */
    @Override
    public void showMistakes(int errorNum) {
        if (this.mistakeText.getVisibility() != View.VISIBLE) {
            animateBottomBar(this.mistakeText, true);
            this.unpickButton.setEnabled(true);
            this.unpickAllButton.setEnabled(true);
        }
        this.mistakeText.setText(String.format(getString(R.string.mistake), errorNum));
    }

    @Override
    public void hideMistakes() {
        if (this.mistakeText.getVisibility() == View.VISIBLE) {
            animateBottomBar(this.mistakeText, false);
        }
    }

    /**
     * symbol is used directly as the colour index. A finished colour also disables protect,
     * matching the rule in onColorSelected.
     */
    @Override
    public void onColorFinished(char symbol) {
        if (!this.finishedFlags[symbol]) {
            this.finishedFlags[symbol] = true;
            this.colorAdapter.notifyItemChanged(symbol);
            this.protectButton.setEnabled(false);
        }
    }

    @Override
    public void onColorUnfinished(char symbol) {
        if (this.finishedFlags[symbol]) {
            this.finishedFlags[symbol] = false;
            this.colorAdapter.notifyItemChanged(symbol);
            this.protectButton.setEnabled(!this.protectedFlags[symbol]);
        }
    }

    /**
     * Zero remaining completes the work. The first completion awards coins and shows the finish
     * dialog; a work already marked finished is only saved to the gallery, and only if it has no
     * entry yet.
     */
    @Override
    public void showRemain(int remainNum) {
        if (remainNum == 0) {
            hideRemain();
            if (this.stitch.getFinished() == 0) {
                showFinishedDialog();
            } else {
                saveToGallery(false);
            }
        } else {
            if (this.remainText.getVisibility() != View.VISIBLE) {
                animateBottomBar(this.remainText, true);
            }
            this.remainText.setText(String.format(getString(R.string.remain), remainNum));
        }
    }

    /**
     * Marks the work finished and stores it at once, awards 100 coins and shows the share dialog.
     * Choosing publish opens PublishActivity and drops the dismiss listener, so no coin animation
     * appears. saveToGallery(true) later triggers a save with code 13.
     */
    private void showFinishedDialog() {
        if (this.lastActiveTime != 0) {
            this.stitch.setMilliseconds(System.currentTimeMillis() - this.stitch.getTime());
        }
        this.stitch.setFinished(1);
        this.workRepository.updateWork(this.stitch);
        UserStats.addCoins(100);
        ShareFinishDialog dialog = new ShareFinishDialog(this);
        dialog.setCoinsVisible(this.stitch.getShared() == null || this.stitch.getShared().intValue() != 1);
        final AlertDialog alert = dialog.create();
        dialog.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.price:
                        Intent intent = new Intent(getBaseContext(), PublishActivity.class);
                        intent.putExtra("id", stitch.getUniqueId());
                        intent.putExtra("wid", stitch.getId());
                        intent.putExtra("show_coins", false);
                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg);
                        alert.setOnDismissListener(null);
                        break;
                }
                alert.dismiss();
            }
        });
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (isResumedState()) {
                    new AnimatedDialog.Builder(CrossStitchActivity.this).setCoins(100).show();
                }
            }
        });
        saveToGallery(true);
    }

    /**
     * Writes the fill bitmap to a PNG named by the current time in the gallery folder and inserts
     * a gallery record, once per unique id. With showDialog set, it posts message 13, so
     * saveStitch reuses that PNG as the fill bitmap.
     */
    private void saveToGallery(final boolean showDialog) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                GalleryRepository galleryDao = new GalleryRepository();
                if (galleryDao.getGallery(stitch.getUniqueId()) == null) {
                    File gallery = new File(getFilesDir(), "gallery");
                    if (!gallery.exists()) {
                        gallery.mkdir();
                    }
                    File genFile = new File(gallery, System.currentTimeMillis() + ".png");
                    Bitmap bitmap = crossStitchView.getFillBitmap();
                    Log.e("CrossStitch", "btm get width " + bitmap.getWidth());
                    FileUtils.saveBitmapToFile(bitmap, genFile);
                    Work2 work2 = new Work2();
                    work2.setUniqueId(stitch.getUniqueId());
                    work2.setPath(genFile.getAbsolutePath());
                    work2.setShared(stitch.getShared());
                    galleryDao.insertGallery(work2);
                    Intent intent = new Intent();
                    intent.setAction("com.elvalia.crossstitch.gallery_update_action");
                    sendBroadcast(intent);
                    if (showDialog) {
                        handler.sendEmptyMessage(13);
                    }
                }
            }
        }).start();
    }

    /**
     * Entering overview hides the mistakes bar without animation and disables unpick-all, or hides
     * the remaining bar; it also remembers and disables undo and redo. Leaving restores the bars,
     * undo and redo and reapplies the selected colour and its protected mode, but only while the
     * zoom reset button is disabled; in unpick mode, protected mode is turned off.
     */
    @Override
    public void onOverviewChanged(boolean overview) {
        boolean protectedMode = false;
        int errorNum = crossStitchView.getErrorNum();
        int remainNum = crossStitchView.getRemainNum();
        if (overview) {
            if (errorNum > 0) {
                this.mistakeText.setVisibility(View.INVISIBLE);
                this.unpickAllButton.setEnabled(false);
            } else if (remainNum < 100 && remainNum > 0) {
                hideRemain();
            }
            this.wasRedoEnabled = this.redoButton.isEnabled();
            this.wasUndoEnabled = this.undoButton.isEnabled();
            this.redoButton.setEnabled(false);
            this.undoButton.setEnabled(false);
        } else if (!this.zoomButton.isEnabled()) {
            if (errorNum > 0) {
                showMistakes(errorNum);
            } else if (remainNum < 100 && remainNum > 0) {
                showRemain(remainNum);
            }
            this.redoButton.setEnabled(this.wasRedoEnabled);
            this.undoButton.setEnabled(this.wasUndoEnabled);
            if (this.selectedChar != ' ') {
                this.crossStitchView.setSelectedChar((char) this.selectedChar);
                if (this.protectedFlags[this.selectedChar]) {
                    protectedMode = true;
                }
            }
            this.crossStitchView.setProtectedMode(protectedMode);
        }
    }

    /**
     * Row height for colour cells, computed in the loading thread.
     */
    @Override
    public int getColorItemHeight() {
        return this.cellHeight;
    }

    /**
     * Tells the view the lowest edge covered by a message bar, checking mistakes first; returns 0
     * when neither bar is shown.
     */
    @Override
    public int getMessageBottom() {
        if (this.mistakeText.getVisibility() == View.VISIBLE) {
            return this.mistakeText.getBottom();
        }
        if (this.remainText.getVisibility() == View.VISIBLE) {
            return this.remainText.getBottom();
        }
        return 0;
    }

    @Override
    public void onRedoAvailable() {
        this.redoButton.setEnabled(true);
    }

    @Override
    public void onRedoCleared() {
        this.redoButton.setEnabled(false);
    }

    @Override
    public void onUndoAvailable() {
        this.undoButton.setEnabled(true);
    }

    @Override
    public int getSelectedIndex() {
        return this.selectedChar;
    }

    /**
     * Queries from the colour adapter, indexed by colour position. The arrays are allocated before
     * message 9 attaches the adapter, so they exist when the list first draws.
     */
    @Override
    public boolean isColorDone(int position) {
        return this.finishedFlags[position];
    }

    @Override
    public boolean isColorProtected(int position) {
        return this.protectedFlags[position];
    }

    @Override
    public boolean isUnpickMode() {
        return this.stitchMode == StitchMode.CUT;
    }

    /**
     * The first unsaved change enables unpick for a freshly loaded pattern, which message 2 left
     * disabled.
     */
    @Override
    public void onUnsaved() {
        if (!this.unpickButton.isEnabled()) {
            this.unpickButton.setEnabled(true);
        }
    }

    /**
     * Returns the field itself, so protection set by this activity is seen by the caller.
     */
    @Override
    public boolean[] getProtectedFlags() {
        return this.protectedFlags;
    }

    @Override
    public int[] getColors() {
        return this.colors;
    }

    /**
     * Autosave requested by the view, run through message 3.
     */
    @Override
    public void requestSave() {
        this.handler.sendEmptyMessage(3);
    }
}
