/*
 * Makes new or reused ARGB_8888 bitmaps by drawing the source onto a canvas. The source is
 * multiplied by a colour, flattened onto white, or rotated by the angle that an EXIF orientation
 * value names.
 */
package com.elvalia.crossstitch.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.ExifInterface;

/**
 * Colour and orientation work on bitmaps.
 */
public class BitmapTinter {

    /** A new mutable copy of a template (a stitch or ball tile) multiplied by the colour. */
    public static Bitmap tint(Bitmap src, int color) {
        return tint(src, null, color);
    }

    /** As tint(src, color), drawn into reuse when it is a mutable bitmap of the same size. */
    public static Bitmap tint(Bitmap src, Bitmap reuse, int color) {
        Bitmap out = reuse;
        // When reuse fits, that same object is returned to the caller; otherwise a fresh bitmap is
        // made.
        if (out == null || !out.isMutable() || out.getWidth() != src.getWidth() || out.getHeight() != src.getHeight()) {
            out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        } else {
            // Cleared first because drawing blends over what is already there, which would mix in
            // the previous tint.
            out.eraseColor(Color.TRANSPARENT);
        }
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // The colour's alpha is forced to opaque so the result keeps the template's own alpha. For
        // example, a 0x80 grey template pixel tinted with red 0xFF0000 comes out at about
        // 0x800000.
        paint.setColorFilter(new PorterDuffColorFilter(color | 0xFF000000, PorterDuff.Mode.MULTIPLY));
        new Canvas(out).drawBitmap(src, 0, 0, paint);
        return out;
    }

    /** An opaque ARGB_8888 copy: transparent parts become white, so every pixel is a plain colour. */
    public static Bitmap opaqueCopy(Bitmap src) {
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.WHITE);
        // Semi-transparent pixels blend with the white underneath.
        canvas.drawBitmap(src, 0, 0, null);
        return out;
    }

    /** Turns a photo upright according to its EXIF orientation. */
    public static Bitmap rotate(Bitmap src, int exifOrientation) {
        int degrees;
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                // Normal, flipped and unknown orientations return src itself, not a copy.
                return src;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtered rotation; 90 and 270 degrees swap the width and height.
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }
}
