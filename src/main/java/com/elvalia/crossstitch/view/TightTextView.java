package com.elvalia.crossstitch.view;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TightTextView extends AppCompatTextView {

   @SuppressWarnings("UnusedDeclaration")
   public TightTextView(Context context) {
     this(context, null);
   }

   @SuppressWarnings("UnusedDeclaration")
   public TightTextView(Context context, AttributeSet attrs) {
     this(context, attrs, 0);
   }

   @SuppressWarnings("UnusedDeclaration")
   public TightTextView(Context context, AttributeSet attrs, int defStyle) {
     super(context, attrs, defStyle);
   }

   /**
    * Set only by setMaxWidth or setMaxEms; without either, measuring is left to TextView.
    */
   public boolean tightWrap;

   @Override
   public void setMaxWidth(int maxpixels) {
     super.setMaxWidth(maxpixels);
     tightWrap = true;
   }

   @Override
   public void setMaxEms(int maxems) {
     super.setMaxEms(maxems);
     tightWrap = true;
   }

   // shrinks the width to the widest line when the text wraps
   @Override
   public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

     super.onMeasure(widthMeasureSpec, heightMeasureSpec);

     // An exact width is kept as given, and text on one line already fits its content.
     if (!tightWrap || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
       return;
     }

     Layout layout = getLayout();
     int lines = layout.getLineCount();
     if (lines <= 1) {
       return;
     }

     // The widest wrapped line, rounded up, and the padding set the width; lines of 180 and 240 px
     // in a 300 px view with no padding give 240.
     float maxWidth = 0.0f;
     for (int i = 0; i < lines; i++) {
       maxWidth = Math.max(maxWidth, layout.getLineWidth(i));
     }
     int width = (int) Math.ceil(maxWidth) + getCompoundPaddingLeft() + getCompoundPaddingRight();
     if (width < getMeasuredWidth()) {
       // Measuring again with AT_MOST re-wraps the text in the narrower width and recomputes the
       // height.
       super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), heightMeasureSpec);
     }
   }
 }
