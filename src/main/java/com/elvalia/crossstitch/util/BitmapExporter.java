/*
 * Decodes a work's stored pattern and fill pictures and composes them into one bitmap with a white
 * background. The other two methods read a package's version code and installer from the
 * PackageManager.
 */
package com.elvalia.crossstitch.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.elvalia.crossstitch.dao.entity.Design;

/**
 * Pictures of works for saving and sharing, and the installed package's version data.
 */
public class BitmapExporter {

    /** Decodes a picture file; null when there is no path or the file can't be read. */
    public static Bitmap loadBitmap(Context context, String path) {
        // The context is not used here.
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    /**
     * The work as a picture: its pattern, one block per stitch, on white, with the stitched
     * progress (the fill picture) drawn over it at the same size.
     */
    public static Bitmap exportBitmap(Context context, Design design) {
        Bitmap pattern = loadBitmap(context, design.getPixelsBitmap());
        Bitmap fill = loadBitmap(context, design.getFillBitmap());
        if (pattern == null) {
            // Without a pattern, the fill picture is returned as it is, or null when it is missing
            // too.
            return fill;
        }
        // Picks the stitch size that takes the longer side just past 1200 pixels. A 100x80 pattern
        // gives 1200/100+1 = 13, so the output is 1300x1040; a side over 1200 gives 0+1 = 1, which
        // keeps the original size.
        int cell = 1200 / Math.max(pattern.getWidth(), pattern.getHeight()) + 1;
        // When the fill picture exists its own size wins, and the pattern is stretched to fit it.
        Rect bounds = fill != null ? new Rect(0, 0, fill.getWidth(), fill.getHeight())
                : new Rect(0, 0, pattern.getWidth() * cell, pattern.getHeight() * cell);
        Bitmap out = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.WHITE);
        // Drawn with no paint, so scaling uses no filtering and each pattern pixel stays a solid
        // block.
        canvas.drawBitmap(pattern, null, bounds, null);
        if (fill != null) {
            canvas.drawBitmap(fill, null, bounds, null);
        }
        return out;
    }

    public static int getVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 when the package is not installed.
            return 0;
        }
    }

    /** The store the package came from, "" when it was installed some other way. */
    public static String getChannel(Context context, String packageName) {
        String installer = context.getPackageManager().getInstallerPackageName(packageName);
        return installer != null ? installer : "";
    }
}
