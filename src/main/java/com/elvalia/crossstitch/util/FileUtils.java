/*
 * File helpers for assets, gallery export and streams. Asset copies land under the app's files
 * directory, and the path is returned, optionally with the image's size written into a Point.
 * Gallery methods write into a CrossStitch folder on external storage and can ask the media
 * scanner to index the new file. The quiet close helpers ignore errors and are shared with
 * ByteArrays.
 */
package com.elvalia.crossstitch.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class FileUtils {

    /**
     * Same as copyAssetWithSize, with no size measured.
     */
    public static String copyAssetToLocal(Context context, String src, String dstDir) {
        return copyAssetWithSize(context, src, dstDir, null);
    }

    public static String copyAssetWithSize(Context context, String src, String dstDir, Point size) {
        // src may contain subfolders, which is why the parent directory is created instead of
        // dstDir alone. An existing file at this path is overwritten.
        File dstFile = new File(context.getFilesDir().getAbsolutePath() + File.separator + dstDir + File.separator + src);
        File dstDirFile = dstFile.getParentFile();
        if (!dstDirFile.exists()) {
            dstDirFile.mkdirs();
        }
        try {
            byte[] buffer = new byte[1024];
            InputStream is = context.getAssets().open(src);
            FileOutputStream fos = new FileOutputStream(dstFile);
            while (true) {
                int len = is.read(buffer);
                if (-1 == len) {
                    break;
                }
                fos.write(buffer, 0, len);
            }
            fos.flush();
            closeInputQuietly(is);
            closeOutputQuietly(fos);
        } catch (IOException e) {
            // An IOException still returns the path, and size is then read from whatever file sits
            // at that path.
            // No file there decodes to null and leaves size as it was.
            if (size != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(dstFile.getAbsolutePath());
                if (bitmap != null) {
                    size.x = bitmap.getWidth();
                    size.y = bitmap.getHeight();
                }
            }
            return dstFile.getAbsolutePath();
        }
        // size should only be requested for image assets. A file that does not decode gives a null
        // bitmap here.
        if (size != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(dstFile.getAbsolutePath());
            size.x = bitmap.getWidth();
            size.y = bitmap.getHeight();
        }
        return dstFile.getAbsolutePath();
    }

    /**
     * Accepts null and drops any close error.
     */
    public static void closeOutputQuietly(OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (IOException ignore) {
            }
        }
    }

    public static void closeInputQuietly(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * The file name is the current time in milliseconds, so two saves in the same millisecond
     * share a name and the second replaces the first. With noti set, a media-scanner broadcast
     * makes the picture show in gallery apps.
     */
    public static void saveBitmapToGallery(Context context, Bitmap bitmap, boolean noti) {
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "CrossStitch");
        if (!file.exists()) {
            file.mkdirs();
        }
        File outFile = new File(file, System.currentTimeMillis() + ".png");
        saveBitmapToFile(bitmap, outFile);
        if (noti) {
            Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            i.setData(Uri.fromFile(outFile));
            context.sendBroadcast(i);
        }
    }

    public static String copyFileToGallery(Context context, String src, boolean noti) {
        String dst = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "CrossStitch";
        File dstDir = new File(dst);
        if (!dstDir.exists()) {
            dstDir.mkdirs();
        }
        File srcFile = new File(src);
        // The source's file name is kept, so an earlier gallery copy with the same name is
        // overwritten. The path is returned even when copyFile fails, because copyFile only prints
        // its errors.
        dst = dst + File.separator + srcFile.getName();
        copyFile(src, dst);
        if (noti) {
            Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            i.setData(Uri.fromFile(new File(dst)));
            context.sendBroadcast(i);
        }
        return dst;
    }

    public static void saveBitmapToFile(Bitmap bitmap, File file) {
        if (file != null) {
            if (file.exists()) {
                // Deleting first means a failed compress leaves no stale image at this path.
                file.delete();
            }
            try {
                FileOutputStream out = new FileOutputStream(file);
                // PNG is lossless, so the quality value 100 has no effect. Any exception is only
                // printed.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void copyFile(String src, String dst) {
        try {
            FileInputStream fis = new FileInputStream(new File(src));
            FileOutputStream fos = new FileOutputStream(new File(dst));
            byte[] buffer = new byte[1024];
            while (true) {
                int r = fis.read(buffer);
                if (-1 == r) {
                    break;
                }
                fos.write(buffer, 0, r);
                // Flushing after every 1024-byte chunk pushes each block to the file as it is
                // copied.
                fos.flush();
            }
            closeInputQuietly(fis);
            closeOutputQuietly(fos);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file is missing, unreadable or holds a class that cannot be found. The
     * caller must cast the result.
     */
    public static Serializable loadSerializable(String src) {
        Serializable s = null;
        try {
            FileInputStream fis = new FileInputStream(new File(src));
            ObjectInputStream objectInputStream = new ObjectInputStream(fis);
            s = (Serializable) objectInputStream.readObject();
            closeInputQuietly(fis);
            closeInputQuietly(objectInputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return s;
    }

}
