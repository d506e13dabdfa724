/*
 * Acts as an in-layout dialog: a full-screen dimmed overlay added to a given FrameLayout, holding
 * one centred content view. setView places the content, and show adds the overlay and fades it in
 * before calling the show listeners. dismiss fades it out, calling the dismiss listeners as the
 * fade starts and removing the overlay from the parent when it ends. A tap outside the content
 * triggers dismiss.
 */
package com.elvalia.crossstitch.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.elvalia.crossstitch.R;
import com.elvalia.photogameutil.core.ScreenUtils;
import com.elvalia.photogameutil.core.ViewUtils;

import java.util.HashSet;
import java.util.Set;

public class CustomDialogView extends FrameLayout implements DialogInterface {

    public FrameLayout parentLayout;
    /**
     * Holds this view for the anonymous animator listeners, where this means the listener, so they
     * can pass the dialog to callbacks and remove it from the parent.
     */
    public CustomDialogView dialogView;
    public View contentView;
    /**
     * Listeners sit in hash sets, so each one is kept once and they are called in no set order.
     */
    public Set<OnShowListener> showListeners;
    public Set<OnDismissListener> dismissListeners;

    public CustomDialogView(Context context, FrameLayout parentLayout) {
        super(context, null, 0);
        this.parentLayout = parentLayout;
        this.dialogView = this;
        init();
    }

    public final void init() {
        setLayoutParams(new LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT));

        setId(R.id.custom_dialog_view);
        // An ARGB colour giving a translucent black scrim over whatever the parent shows beneath.
        setBackgroundColor(0xAA000000);

        dismissListeners = new HashSet<>();
        showListeners = new HashSet<>();
    }

    public CustomDialogView show() {
        // addView throws if the overlay already has a parent, so show must not run again before a
        // dismiss has finished removing it.
        parentLayout.addView(this);

        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                //call show listeners
                for (OnShowListener onShowListener : showListeners) {
                    // Show listeners fire only after the fade-in completes, when the dialog is
                    // fully opaque.
                    onShowListener.onShow(dialogView);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
        return this;
    }

    public void setView(View contentView) {
        LayoutParams params = new LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.dimen_300dp),
            LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // Width comes from a 300dp dimension, and the top margin pushes the content below the top
        // screen inset.
        params.setMargins(0, ScreenUtils.getTopInset(getContext()), 0, 0);
        contentView.setLayoutParams(params);
        this.contentView = contentView;

        contentView.setBackgroundResource(R.drawable.dialog_bg);
        addView(contentView);
    }

    @Override
     public void cancel() {

     }

     @Override
     public void dismiss() {
        // Dismiss listeners run when the fade-out starts; the view leaves the parent when it ends.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
        animator.addListener(new Animator.AnimatorListener() {

             @Override
             public void onAnimationStart(Animator animation) {

                 //call dismiss listeners
                 for (OnDismissListener onDismissListener : dismissListeners) {
                     onDismissListener.onDismiss(dialogView);
                 }
             }

             @Override
             public void onAnimationEnd(Animator animation) {
                 // Removal is wrapped so any exception from removeView is printed rather than
                 // thrown out of the animation callback.
                 try {
                    //remove from views from parent layout
                    parentLayout.removeView(dialogView);
                 }
                 catch (Exception exception) {
                     //print stack trace
                     exception.printStackTrace();
                 }
             }

             @Override
             public void onAnimationCancel(Animator animation) {

             }

             @Override
             public void onAnimationRepeat(Animator animation) {

             }
         });
        animator.start();
    }

     @Override
     public boolean onTouchEvent(MotionEvent event) {
        // a touch outside the content closes the dialog
        if (event.getAction() == MotionEvent.ACTION_DOWN && !ViewUtils.isTouchInsideView(contentView, event)) {
            dismiss();
        }
        else {
            super.onTouchEvent(event);
        }
        // Returning true consumes every touch, so views under the overlay receive none while it is
        // shown.
        return true;
     }
}
