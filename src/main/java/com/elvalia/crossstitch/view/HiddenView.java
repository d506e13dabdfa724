/*
 * Invisible touch target that reports a long press only after one finger stays down within the
 * touch slop for 3500 ms. onTouchEvent posts a runnable on a handler at the first touch. It
 * removes that runnable when the finger drifts too far, lifts, is cancelled, or another finger
 * joins or leaves. If the runnable survives, it calls the listener.
 */
package com.elvalia.crossstitch.view;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class HiddenView extends View {

   public interface HiddenViewListener {
     public void onLongPress();
   }

   public int touchSlop;

   /**
    * Handler() binds to the looper of the thread that constructs the view, so the long-press
    * callback runs on that thread.
    */
   public final Handler handler = new Handler();
   public HiddenViewListener listener;
   public Runnable longPressRunnable = new Runnable() {
     @Override
     public void run() {
       // With no listener set, a completed long press passes silently.
       if (listener != null) {
         listener.onLongPress();
       }
     }
   };

   public PointF downPoint = new PointF();

   @SuppressWarnings("UnusedDeclaration")
   public HiddenView(Context context) {
     this(context, null);
   }

   @SuppressWarnings("UnusedDeclaration")
   public HiddenView(Context context, AttributeSet attrs) {
     this(context, attrs, 0);
   }

   @SuppressWarnings("UnusedDeclaration")
   public HiddenView(Context context, AttributeSet attrs, int defStyle) {
     super(context, attrs, defStyle);

     initTouchSlop();
   }

   public final void initTouchSlop() {
     ViewConfiguration configuration = ViewConfiguration.get(getContext());
     // Scaled touch slop is the distance in pixels a touch may drift and still count as holding
     // still.
     touchSlop = configuration.getScaledTouchSlop();
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {

     switch (event.getActionMasked()) {
       case MotionEvent.ACTION_DOWN:
         downPoint.x = event.getX();
         downPoint.y = event.getY();
         handler.postDelayed(longPressRunnable, 3500);
         break;

       case MotionEvent.ACTION_MOVE:

         float dX = event.getX() - downPoint.x;
         float dY = event.getY() - downPoint.y;

         // Either axis alone past the slop cancels. With a slop of 24, a 30 px horizontal drift
         // cancels even with no vertical move.
         if (Math.abs(dX) > touchSlop || Math.abs(dY) > touchSlop) {
           handler.removeCallbacks(longPressRunnable);
         }
         break;

       // Lifting the finger, a cancel or a second finger going down or up also cancels it.
       case MotionEvent.ACTION_UP:
       case MotionEvent.ACTION_CANCEL:
       case MotionEvent.ACTION_POINTER_DOWN:
       case MotionEvent.ACTION_POINTER_UP:
         handler.removeCallbacks(longPressRunnable);
         break;
     }

     // Returning true keeps the view receiving the rest of the gesture after ACTION_DOWN, which
     // the move and up checks depend on.
     return true;
   }

   public void setListener(HiddenViewListener listener) {
     this.listener = listener;
   }
 }
