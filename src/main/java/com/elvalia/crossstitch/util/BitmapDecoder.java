package com.elvalia.crossstitch.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileDescriptor;

public class BitmapDecoder {
    /**
     * 根据传入的参数对图片进行压缩
     */
    public static Bitmap decodeSampledFile(FileDescriptor fd, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        // -1,-1 decodes every image at half width and half height without reading its bounds
        // first.
        if (reqWidth == -1 && reqHeight == -1) { // 未指定大小时按一半加载
            options.inJustDecodeBounds = false;
            options.inSampleSize = 2;
        } else {    //根据比例加载压缩过的图
            // 取得图片大小
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fd, null, options);
            // 计算压缩比例
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            // 取得图片
            options.inJustDecodeBounds = false;
        }

        return BitmapFactory.decodeFileDescriptor(fd, null, options);
    }

    /**
     * 计算压缩比例
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // 存储图片原始高和宽 Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize = 1; // 默认不压缩
        // A zero in either requested dimension means no downsampling.
        if (reqHeight == 0 || reqWidth == 0) {
            return inSampleSize;
        }
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
