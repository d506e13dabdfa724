/*
 * Image view that draws a rounded yellow outline beneath its image while selected. The outline's
 * rectangle is fixed from dimension resources and does not follow the view's size.
 */
package com.elvalia.crossstitch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.elvalia.crossstitch.R;

public class CutImageView extends AppCompatImageView {

    private RectF cutRect;
    private Paint strokePaint;
    private float cornerRadius;


    public CutImageView(Context context) {
        this(context, null);
    }

    public CutImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CutImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        cornerRadius = getResources().getDimensionPixelSize(R.dimen.dimen_2dp);
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        // The 1dp stroke is centered on the rectangle's edge.
        strokePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.dimen_1dp));
        strokePaint.setColor(Color.parseColor("#FFF6F24E"));
        int margin = getResources().getDimensionPixelSize(R.dimen.dimen_6dp);
        int factor = getResources().getDimensionPixelSize(R.dimen.dimen_40dp);
        // Insets a 40dp square by 6dp on each side; at a density of 2 this spans 12 to 68 pixels,
        // a 56 px box.
        cutRect = new RectF(margin, margin, factor - margin, factor - margin);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn before super.onDraw, so the image paints over the outline and only the uncovered
        // parts of the outline stay visible.
        if (isSelected()) {
            canvas.drawRoundRect(cutRect, cornerRadius, cornerRadius, strokePaint);
        }
        super.onDraw(canvas);
    }
}
