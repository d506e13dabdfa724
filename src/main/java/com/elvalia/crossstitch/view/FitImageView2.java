/*
 * Image view that sizes itself to its bitmap's aspect ratio and stretches the image to fill that
 * box. It adds extra width for landscape and square bitmaps.
 */
package com.elvalia.crossstitch.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.elvalia.crossstitch.R;

public class FitImageView2 extends AppCompatImageView {

   /**
    * Pixels added to the measured width when the bitmap is not taller than it is wide.
    */
   public int extraWidth = 150;
   public boolean filterBitmap = false;

   @SuppressWarnings("UnusedDeclaration")
   public FitImageView2(Context context) {
     this(context, null);
   }

   @SuppressWarnings("UnusedDeclaration")
   public FitImageView2(Context context, AttributeSet attrs, int defStyle) {
     super(context, attrs, defStyle);
     readAttributes(context, attrs);
   }

   @SuppressWarnings("UnusedDeclaration")
   public FitImageView2(Context context, AttributeSet attrs) {
     this(context, attrs, 0);
   }

   public final void readAttributes(Context context, AttributeSet attrs) {

     if (attrs != null) {
       TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FitImageView);

       filterBitmap = a.getBoolean(R.styleable.FitImageView_filterBitmap, false);

       a.recycle();
     }

     // FIT_XY stretches the image to exactly the box onMeasure computes.
     setScaleType(ImageView.ScaleType.FIT_XY);
   }

   /**
    * This will be called when ImageView is measured.
    */
   @Override
   public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

     super.onMeasure(widthMeasureSpec, heightMeasureSpec);

     int width = MeasureSpec.getSize(widthMeasureSpec);
     Drawable d = getDrawable();

     // For drawables other than bitmaps, the size from super.onMeasure stands.
     if (d instanceof BitmapDrawable) {

       Bitmap b = ((BitmapDrawable) d).getBitmap();
       d.setFilterBitmap(filterBitmap);

       if (b.getHeight() <= b.getWidth()) {
         width += extraWidth;
       }

       // Height keeps the bitmap's ratio. A 600 px width and a 400x300 bitmap give width 750 and
       // height 750*300/400 = 562 after integer division.
       int height = width * b.getHeight() / b.getWidth();

       setMeasuredDimension(width, height);
     }
   }
}
