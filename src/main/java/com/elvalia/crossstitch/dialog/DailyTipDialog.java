/*
 * Shows a daily sign-in dialog with a five-day reward strip and pays today's coins. loadSignData()
 * works out which days are signed, which is today and which is tomorrow from Settings.signTimes
 * and Settings.signDate. initViews() builds either a vertical list (small screens) or two card
 * panes from that data. create() shows the dialog and wires the buttons. Receive plays a rewarded
 * video or an interstitial, or pays directly. The ad listener and the item views post messages to
 * the handler, which calls onSignReceived() to persist the sign and add coins, and finishSign() to
 * animate today's item or close the dialog.
 */
package com.elvalia.crossstitch.dialog;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import androidx.appcompat.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.activity.BaseActivity;
import com.elvalia.crossstitch.activity.MainActivity;
import com.elvalia.crossstitch.ad.AdEventListener;
import com.elvalia.crossstitch.ad.AdManager;
import com.elvalia.crossstitch.util.AppSettings;
import com.elvalia.crossstitch.util.DayUtils;
import com.elvalia.crossstitch.util.PrefsUtil;
import com.elvalia.crossstitch.util.Settings;
import com.elvalia.crossstitch.util.UserStats;
import com.elvalia.crossstitch.view.DailyTipCardItemView;
import com.elvalia.crossstitch.view.DailyTipFrameLayout;
import com.elvalia.crossstitch.view.DailyTipItemView;


/**
 * The constructor already loads the data and builds all views; create() both builds and shows the
 * dialog.
 */
public class DailyTipDialog extends AlertDialog.Builder {
  public interface SignItemListener {
    void trigger();
  }

  private static final String TAG = DailyTipDialog.class.getSimpleName();
  private String[] dateTexts;
  private int[] coins;
  private boolean canSign;
  /**
   * Per-slot state codes: 3 means signed and 4 not yet signed. They are overridden to 1 for
   * today's slot when signable and to 2 for tomorrow's slot when today is already signed.
   */
  private int[] state;
  private int today;
  private int todayCoins;
  private LinearLayout signList;
  private SignItemListener todayItem, tomorrowItem;
  /**
   * Slot 0–4 holding today. It is only assigned when canSign is true, and only read under that
   * same condition.
   */
  private int todayIndex;
  private Activity activity;
  private TextView cancelButton, receiveButton;
  private AlertDialog dialog;
  /**
   * videoShowing makes both buttons ignore clicks while a rewarded video is up. pendingReward
   * marks that a reward is owed when the ad listener reports a close.
   */
  private boolean videoShowing, pendingReward;
  private boolean useList = true;
  private DailyTipFrameLayout container;

  public DailyTipDialog(Activity activity) {
    super(activity);
    this.activity = activity;
    initViews(activity);
  }

  private void initViews(Context context) {
    View layout = LayoutInflater.from(context).inflate(R.layout.daily_tip_dialog_layout, null);
    loadSignData();
    container = (DailyTipFrameLayout) layout.findViewById(R.id.content);
    // The context must be a BaseActivity. onSignReceived() further requires a MainActivity.
    useList = ((BaseActivity) context).isSmallScreen();
    if (useList) {
      signList = new LinearLayout(context);
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.sign_list_height));
      params.gravity = Gravity.CENTER_HORIZONTAL;
      signList.setLayoutParams(params);
      signList.setGravity(Gravity.CENTER_HORIZONTAL);
      signList.setOrientation(LinearLayout.VERTICAL);
      container.addView(signList);
      fillSignList(signList);
    } else {
      LinearLayout pad = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.daily_tip_pad_layout, null);
      container.addView(pad);
      fillCards(pad);
    }
    cancelButton = (TextView) layout.findViewById(R.id.cancel);
    receiveButton = (TextView) layout.findViewById(R.id.receive);
    // hand the inflated layout to the builder
    setView(layout);
    // Receive is only shown when today has not been signed yet.
    if (canSign) {
      receiveButton.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public AlertDialog create() {
    // The dialog field is assigned here. The handler's dismiss cases and finishSign() use it, so
    // messages must not arrive before create() has run.
    dialog = super.create();
    dialog.show();
    if (canSign) {
      receiveButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (!videoShowing) {
            showRewardVideo();
          }
        }
      });
    }
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!videoShowing) {
          dialog.dismiss();
        }
      }
    });
    return dialog;
  }

  private void showRewardVideo() {
    Log.i(TAG, "receive clicked");
    // AdAgent reports a closed video as onAdFailed, a failed load as onAdClosed, the reward as
    // onAdClicked and leaving the app as onAdShown.
    AdManager.setAdListener(new AdEventListener() {
      @Override
      public void onAdLoaded() {
        Log.i(TAG, "rewarded video loaded");
      }

      @Override
      public void onAdClosed() {
        videoShowing = false;
        AdManager.setAdListener(null);
      }

      @Override
      public void onAdFailed() {
        Log.i(TAG, "rewarded video closed");
        videoShowing = false;
        AdManager.setAdListener(null);
        if (pendingReward) {
          // The reward is paid first, then 200 ms later finishSign(true) plays today's item
          // animation.
          handler.sendEmptyMessage(MSG_ONSIGNRECEIVED);
          handler.sendEmptyMessageDelayed(MSG_ONSIGN, 200);
        }
        pendingReward = false;
      }

      @Override
      public void onAdShown() {
        Log.i(TAG, "rewarded video clicked");
        videoShowing = false;
        pendingReward = true;
        // The listener goes below, so the close never reaches onAdFailed: the reward is paid here.
        handler.sendEmptyMessage(MSG_ONSIGNRECEIVED);
        // MSG_FINISHSIGN leads to finishSign(false), so this path closes the dialog instead of
        // animating today's item.
        handler.sendEmptyMessageDelayed(MSG_FINISHSIGN, 200);
        AdManager.setAdListener(null);
      }

      @Override
      public void onAdClicked() {
        Log.i(TAG, "rewarded video rewarded");
        pendingReward = true;
      }
    });


    // When a rewarded video is ready it is shown and the dialog is locked. Otherwise a loaded
    // "main" interstitial is shown, with pendingReward set so a later close callback pays.
    // Otherwise, as with ads or video disabled, the reward is paid and animated at once.
    if (!AppSettings.adsDisabled && !AppSettings.videoDisabled) {
      if (AdManager.isAdReady()) {
        videoShowing = true;
        pendingReward = false;
        // Back and outside touches are blocked while the video plays; MSG_SHOWBUTTONS restores
        // them.
        if (dialog != null) {
          dialog.setCanceledOnTouchOutside(false);
          dialog.setCancelable(false);
        }

        Log.i(TAG, "showVideo");
        AdManager.showAd();
      } else if (AdManager.isAdLoaded("main")) {
        AdManager.showInterstitial(activity, "main");
        pendingReward = true;
      } else {
        onSignReceived();
        finishSign(true);
        pendingReward = true;
      }
    } else {
      onSignReceived();
      finishSign(true);
      pendingReward = true;
    }
  }

  private static final int MSG_TOGGLEANIMATION = 2;
  private static final int MSG_ANIMATIONDONE = 3;
  private static final int MSG_ONSIGN = 1;
  private static final int MSG_FINISHSIGN = 6;
  private static final int MSG_SHOWBUTTONS = 5;
  private static final int MSG_CLOSEDIALOG = 4;
  /**
   * The no-argument Handler runs messages on the thread that constructed this builder. Items given
   * this handler via setHandler post back into it.
   */
  private Handler handler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_TOGGLEANIMATION:
          // When no tomorrow item was set (today is already signed, or today is the last slot),
          // the list scrolls to the next block. Otherwise the tomorrow item runs its own trigger.
          if (tomorrowItem == null) {
            animateSignList();
          } else {
            tomorrowItem.trigger();
          }
          break;
        case MSG_ONSIGN:
          finishSign(true);
          break;
        case MSG_FINISHSIGN:
          finishSign(false);
          break;
        case MSG_ANIMATIONDONE: // the signed days have been shown for a while
        case MSG_CLOSEDIALOG:
          dialog.dismiss();
          break;
        case MSG_SHOWBUTTONS:
          if (dialog != null) {
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
          }
          break;
        case MSG_ONSIGNRECEIVED:
          onSignReceived();
          break;
        default:
          break;
      }
    }

  };
  private static final int MSG_ONSIGNRECEIVED = 7;

  /**
   * update=true animates today's item. todayItem is only set when the dialog was built while
   * canSign was true.
   */
  private void finishSign(boolean update) {
    container.disableFit();
    if (update) {
      todayItem.trigger();
    } else {
      dialog.dismiss();
    }
  }

  private void animateSignList() {
    // The card layout has no signList, so the dialog just closes.
    if (signList == null) {
      handler.sendEmptyMessage(MSG_CLOSEDIALOG);
      return;
    }

    // Data is reloaded so the four appended days reflect the new signTimes. Slots 1–4 are added
    // after the original five children.
    loadSignData();
    for (int i = 1; i < 5; i++) {
      DailyTipItemView item = (DailyTipItemView) LayoutInflater.from(getContext()).inflate(R.layout.daily_sign_item, null);
      item.setViews();
      item.setCoinsText("+" + coins[i]);
      item.setDateText(dateTexts[i]);
      item.setState(state[i]);
      signList.addView(item);
    }

    // Child 4 is the last of the original five items. All children slide up by its top, e.g. top
    // 400 px moves everything up 400 px over 500 ms, so it lands at the top with the new days
    // below.
    final int offset = -signList.getChildAt(4).getTop();


    ValueAnimator animator = ValueAnimator.ofFloat(0F, 1F);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        float value = offset * (float) animation.getAnimatedValue();
        for (int i = 0; i < signList.getChildCount(); i++) {
          signList.getChildAt(i).setTranslationY(value);
        }
      }
    });
    animator.addListener(new Animator.AnimatorListener() {

      @Override
      public void onAnimationStart(Animator animation) {
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
      }

      @Override
      public void onAnimationEnd(Animator animation) {

      }

      @Override
      public void onAnimationCancel(Animator animation) {
      }
    });
    animator.setDuration(500);
    animator.start();

  }

  private void onSignReceived() {
    // Today is marked as signed and the button is hidden. Then the streak count and date are
    // persisted and today's coins are added.
    canSign = false;
    receiveButton.setVisibility(View.GONE);
    Settings.signTimes++;
    Settings.signDate = today;
    PrefsUtil.putInt(getContext(), "sign_times", Settings.signTimes);
    PrefsUtil.putInt(getContext(), "sign_date", Settings.signDate);
    UserStats.addCoins(todayCoins);
    ((MainActivity) activity).refreshLeftMenu();
  }

  private void loadSignData() {
    today = DayUtils.toDayIndex(System.currentTimeMillis());
    // Example: today 100 with signDate 99 gives canSign true; signDate 100 gives false.
    canSign = today > Settings.signDate;
    // The stored date is more than a day ahead, e.g. the clock moved back: today 100, signDate
    // 105. The first time, signDate becomes 99 and "cheat" is set, so signing is possible on the
    // next load. After that it becomes 101, blocking signing until day 102. canSign was computed
    // above and stays false for this load.
    if (Settings.signDate - today > 1) {
      // stored sign date lies more than a day in the future
      if (PrefsUtil.getBoolean(getContext(), "cheat", false)) {
        Settings.signDate = today + 1;
        PrefsUtil.putInt(getContext(), "sign_date", Settings.signDate);
      } else {
        Settings.signDate = today - 1;
        PrefsUtil.putInt(getContext(), "sign_date", Settings.signDate);
        PrefsUtil.putBoolean(getContext(), "cheat", true);
      }

    }
    // A gap of more than one day breaks the streak: signDate 97 with today 100 resets signTimes to
    // 0.
    if (today - Settings.signDate > 1) {
      Settings.signTimes = 0;
      PrefsUtil.putInt(getContext(), "sign_times", 0);
    }

    // t is the day number of slot 0. Windows start at cycle*4+1, so consecutive windows share one
    // day: 1–5, 5–9, 9–13. Example: signTimes 6 gives cycle 1 and t 5, so the slots show days 5 to
    // 9. Day 5 pays rewards[4] = 600 and day 6 pays rewards[0] = 80.
    int t = 0;
    if (Settings.signTimes > 4) {
      int cycle = (Settings.signTimes - 1) / 4;
      t = cycle * 4 + 1;
      dateTexts = new String[5];
      coins = new int[5];
      state = new int[5];

      int[] rewards = new int[] { 80, 120, 180, 300, 600 };
      for (int i = 0; i < 5; i++) {
        int reward = rewards[(i + t - 1) % 5];
        coins[i] = reward;
        if (i + t <= Settings.signTimes) {
          state[i] = 3;
        } else {
          state[i] = 4;
        }
        // Today's day is signTimes+1 if not yet signed, otherwise signTimes. Example: signTimes 6
        // with canSign puts day 7 in slot 2, which pays rewards[(2+5-1)%5] = 120; day 8 is
        // tomorrow.
        if (i + t == Settings.signTimes + (canSign ? 1 : 0)) {
          dateTexts[i] = getContext().getString(R.string.today);
          if (canSign) {
            state[i] = 1;
            todayCoins = coins[i];
            todayIndex = i;
          }
        } else if (i + t == Settings.signTimes + (canSign ? 2 : 1)) {
          dateTexts[i] = getContext().getString(R.string.tomorrow);
          if (!canSign) {
            state[i] = 2;
          }
        } else {
          // Other slots are labelled with their day number through the "day" format string.
          dateTexts[i] = String.format(getContext().getString(R.string.day), i + t);
        }
      }
    } else {
      // Integer division truncates toward zero, so signTimes 0 to 4 all give t = 1 and the window
      // shows days 1 to 5.
      t = ((Settings.signTimes - 1) / 4) * 4 + 1;

      dateTexts = new String[5];
      coins = new int[5];
      state = new int[5];

      int[] rewards = new int[] { 80, 120, 180, 300, 600 };
      for (int i = 0; i < 5; i++) {
        int reward = rewards[(i + t - 1) % 5];
        coins[i] = reward;
        if (i + t <= Settings.signTimes) {
          state[i] = 3;
        } else {
          state[i] = 4;
        }
        if (i + t == Settings.signTimes + (canSign ? 1 : 0)) {
          dateTexts[i] = getContext().getString(R.string.today);
          if (canSign) {
            state[i] = 1;
            todayCoins = coins[i];
            todayIndex = i;
          }
        } else if (i + t == Settings.signTimes + (canSign ? 2 : 1)) {
          dateTexts[i] = getContext().getString(R.string.tomorrow);
          if (!canSign) {
            state[i] = 2;
          }
        } else {
          dateTexts[i] = String.format(getContext().getString(R.string.day), i + t);
        }
      }

    }
  }

  private void fillSignList(LinearLayout signList) {
    for (int i = 0; i < 5; i++) {
      DailyTipItemView item = (DailyTipItemView) LayoutInflater.from(activity).inflate(R.layout.daily_sign_item, null);
      item.setViews();
      item.setCoinsText("+" + coins[i]);
      item.setDateText(dateTexts[i]);
      item.setState(state[i]);
      signList.addView(item);
      // Handlers are only attached when today is signable. Today's item also shows the ad marker
      // when a video or "home" ad is available. The next item gets the handler so
      // MSG_TOGGLEANIMATION can trigger it.
      if (canSign) {
        if (i == todayIndex) {
          todayItem = item;
          item.setHandler(handler);
          if (!AppSettings.adsDisabled && !AppSettings.videoDisabled) {
            if (AdManager.isAdReady() || AdManager.isAdLoaded("home")) {
              item.setDateWithAd();
            }
          }
        } else if (i == todayIndex + 1) {
          tomorrowItem = item;
          item.setHandler(handler);
        }
      }
    }
  }

  /**
   * The first three cards go to the left pane and the last two to the right pane.
   */
  private void fillCards(LinearLayout pad) {

    LinearLayout leftPane, rightPane;
    leftPane = (LinearLayout) pad.findViewById(R.id.linear_1);
    rightPane = (LinearLayout) pad.findViewById(R.id.linear_2);

    // Two weight-1 spacers, one before and one after the right pane's cards, split that pane's
    // leftover space evenly around them.
    View blank = new View(activity);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 1);
    lp.weight = 1.0f;
    blank.setLayoutParams(lp);
    rightPane.addView(blank);

    for (int i = 0; i < 5; i++) {
      DailyTipCardItemView card = (DailyTipCardItemView) LayoutInflater.from(activity).inflate(R.layout.daily_tip_card_item_layout, null);
      card.bindViews();
      card.setCoinsText(coins[i] + "");
      card.setDateText(dateTexts[i]);
      card.setState(state[i]);
      if (i < 3) {
        leftPane.addView(card);
      } else {
        rightPane.addView(card);
      }
      if (canSign) {
        if (i == todayIndex) {
          todayItem = card;
          card.setHandler(handler);
          if (!AppSettings.adsDisabled && !AppSettings.videoDisabled) {
            if (AdManager.isAdReady() || AdManager.isAdLoaded("home")) {
              card.setDateWithAd();
            }
          }
        } else if (i == todayIndex + 1) {
          tomorrowItem = card;
          card.setHandler(handler);
        }
      }
    }

    blank = new View(activity);
    lp = new LinearLayout.LayoutParams(0, 1);
    lp.weight = 1.0f;
    blank.setLayoutParams(lp);
    rightPane.addView(blank);
  }

}
