/*
 * Shows a dimmed, full-screen dialog that plays a short reward animation and then closes itself.
 * Builder.show() inflates the layout, blocks the back key and outside touches, fills in the coin
 * text, shows the dialog and, 1500 ms later, slides the content up into place. The dialog is
 * dismissed when the slide ends. The builder keeps the views found in show() in fields, so
 * animateIn() relies on show() having run first.
 */
package com.elvalia.crossstitch.dialog;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalia.crossstitch.R;

public class AnimatedDialog extends Dialog {

  public AnimatedDialog(Context context) {
    super(context);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setFullscreen();
    super.onCreate(savedInstanceState);
  }

  private void setFullscreen() {
    // The fullscreen flag is only requested on API 19 and later; older devices keep their status
    // bar.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
          WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
  }

  @Override
  public void show() {
    getWindow().getDecorView().setPadding(0, 0, 0, 0);
    WindowManager.LayoutParams mParams = getWindow().getAttributes();
    // Plain assignment replaces every existing window flag with FLAG_DIM_BEHIND alone. The
    // fullscreen flag still applies, because super.show() runs onCreate() on the first show, after
    // these attributes are set.
    mParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    mParams.dimAmount = 0.5f;
    getWindow().setAttributes(mParams);
    super.show();
  }

  public static class Builder {

    private Context context;

    private ImageView animationView;
    private LinearLayout contentLayout;
    private TextView coinsText;

    private Dialog dialog;
    /**
     * -1 means no coin count was given: the coin text is then neither filled in nor made visible.
     */
    private int coins = -1;

    public Builder(Context context) {
      this.context = context;
    }

    public Builder setCoins(int coins) {
      this.coins = coins;
      return this;
    }

    public Dialog show() {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      dialog = new AnimatedDialog(context);
      View layout = inflater.inflate(R.layout.buy_coins_animator_dialog_layout, null);
      dialog.addContentView(layout, new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
      dialog.setCanceledOnTouchOutside(false);
      dialog.setOnKeyListener(new Dialog.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
          // Returning true consumes BACK, so the user cannot back out of the dialog. With outside
          // touches also disabled, the only way it closes is onAnimationEnd.
          return keyCode == KeyEvent.KEYCODE_BACK;
        }
      });
      contentLayout = (LinearLayout) layout.findViewById(R.id.content);
      animationView = (ImageView) layout.findViewById(R.id.animation_view);
      coinsText = (TextView) layout.findViewById(R.id.coins_text);
      if (coins != -1) {
        coinsText.setText("+" + coins);
      }
      dialog.show();
      // The no-argument Handler binds to the calling thread's looper, so show() must run on a
      // looper thread. The 1500 ms delay also lets layout finish, which gives contentLayout a real
      // height for animateIn().
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          animateIn();
        }
      }, 1500);
      return dialog;
    }

    private void animateIn() {
      // The content starts shifted down by its own height and ends at 0. For a height of 300 px it
      // rises from +300 to 0, easing out strongly with factor 2.
      ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(contentLayout, "translationY",
          contentLayout.getHeight(), 0f);
      objectAnimator.setInterpolator(new DecelerateInterpolator(2f));

      objectAnimator.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
          animationView.setVisibility(View.VISIBLE);
          if (coins != -1) {
            coinsText.setVisibility(View.VISIBLE);
          }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          // Dismissing here ends the dialog about 2 s after it first appears (the 1.5 s delay plus
          // the 0.5 s slide).
          dialog.dismiss();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
      });

      objectAnimator.start();
      objectAnimator.setDuration(500);
    }
  }
}
