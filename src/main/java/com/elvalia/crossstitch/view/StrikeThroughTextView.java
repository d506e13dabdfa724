/*
 * Text view that draws a horizontal line through its middle, on top of the normal text rendering.
 */
package com.elvalia.crossstitch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.elvalia.crossstitch.R;

public class StrikeThroughTextView extends MagicTextView {

   public Paint strikePaint = new Paint();

   public StrikeThroughTextView(Context context) {
     super(context);
   }

   public StrikeThroughTextView(Context context, AttributeSet attrs) {
     super(context, attrs);
   }

   public StrikeThroughTextView(Context context, AttributeSet attrs, int defStyle) {
     super(context, attrs, defStyle);
   }

   @Override
   public void onDraw(Canvas canvas) {

     // The paint is set up again on every draw, using the basecolor resource and a 2 px stroke.
     strikePaint.setColor(getContext().getResources().getColor(R.color.basecolor));
     strikePaint.setStyle(Paint.Style.FILL);
     strikePaint.setStrikeThruText(true);
     strikePaint.setStrokeWidth(2.f);
     strikePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

     // The text is drawn first so the line lands over it.
     super.onDraw(canvas);

     // The line spans the whole view width at half its height, regardless of how long the text is.
     float x = getWidth();
     float y = getHeight() / 2f;
     canvas.drawLine(0, y, x, y, strikePaint);
   }
 }
