/*
 * Draws a background image and, over it, a faint copy of a pixel bitmap stretched to fill the
 * view. Nothing is drawn until setPixelBitmap has supplied a bitmap, and setPixelBitmap does not
 * itself request a redraw.
 */
package com.elvalia.crossstitch.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.elvalia.crossstitch.R;

/**
 *包含背景图片的发布界面
 */
public class PublishAnimatorBgView extends View {

    private Bitmap bgBitmap, pixelBitmap;
    private Paint pixelPaint;

    public PublishAnimatorBgView(Context context) {
        this(context,null);
    }

    public PublishAnimatorBgView(Context context, AttributeSet attrs) {
        this(context, attrs ,0);
    }

    public PublishAnimatorBgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        //生成对应的Bitmap
        bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg);
        pixelPaint = new Paint();
        // Alpha 35 of 255 keeps the pixel bitmap faint over the background.
        pixelPaint.setAlpha(35);
    }

    public void setPixelBitmap(Bitmap pixelBitmap) {
        this.pixelBitmap = pixelBitmap;
    }

    //绘制1.背景图, 2.pixelBitmap...
    @Override
    protected void onDraw(Canvas canvas) {
        if (pixelBitmap != null) {
            Rect dst = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
            Rect src = new Rect();

            //画布的宽比背景图本身的宽小: 直接从背景图本身的左上角开始绘制
            if (canvas.getWidth() < bgBitmap.getWidth()) {
                canvas.drawBitmap(bgBitmap, 0, 0, null);
            } else {
                src.set(0, 0, bgBitmap.getWidth(), bgBitmap.getWidth() * canvas.getHeight() / canvas.getWidth());
                canvas.drawBitmap(bgBitmap, src, dst, null);
            }

            src.set(0, 0, pixelBitmap.getWidth(), pixelBitmap.getHeight());
            // The pixel bitmap is stretched over the whole view, whatever its own aspect ratio.
            canvas.drawBitmap(pixelBitmap, src, dst, pixelPaint);
        }
    }

}
