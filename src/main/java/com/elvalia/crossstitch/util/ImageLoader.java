/*
 * Loads local image files and app drawable resources into ImageViews off the UI thread, keeping
 * decoded bitmaps in an in-memory LRU cache keyed by the MD5 hex of the path or resource id. Each
 * request first tags the view with its key, then either applies a cache hit at once or queues a
 * decode on the shared thread pool. The pool thread decodes and caches the bitmap, then posts it
 * to mainHandler, which applies it only if the view's tag still names that key, so a recycled view
 * shows its newest request.
 */
package com.elvalia.crossstitch.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.elvalia.crossstitch.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 加载本地图片,带内存缓存
 * 加载网络的图片暂未实现
 */
public class ImageLoader {
    private static ImageLoader instance;
    private static String TAG = ImageLoader.class.getSimpleName();

    private static final int cpuCount = Runtime.getRuntime().availableProcessors(); //cpu数量
    private static final int corePoolSize = cpuCount + 1; // 核心线程池大小
    private static final int maxPoolSize = cpuCount * 2 + 1; //最大线程池大小
    /**
     * Unbounded, so ThreadPoolExecutor queues every task beyond the core threads and never starts
     * more than corePoolSize threads; e.g. on 4 cores at most 5 decodes run at once.
     */
    private static final BlockingDeque<Runnable> taskQueue = new LinkedBlockingDeque<>(); //线程池任务队列
    //线程池
    private final static Executor executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 10, TimeUnit.SECONDS, taskQueue);

    /**
     * Set true only when the disk cache opens in the constructor; stays false if free space is
     * short or the open throws.
     */
    private boolean diskCacheEnabled;
    private Context context;
    private DiskCache diskCache;
    /**
     * Keys are MD5 hex strings from hashKey; sizes are counted in KB, so the limit and sizeOf use
     * the same unit.
     */
    private LruCache<String, Bitmap> memoryCache;

    //保证展示的是最新传递给imageView的图片(可能同一个View先后加载了多张图片)
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            LoadedImage loadedImage = (LoadedImage) msg.obj;
            ImageView imageView = loadedImage.view;
            Object uri = imageView.getTag(R.id.imageloader_uri);
            // Every new load request overwrites the tag, so a result from an older request for the
            // same view no longer matches and is dropped.
            if (uri.equals(loadedImage.url)) {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(loadedImage.bitmap);
            } else {
                Log.w("ImageLoader", "set image bitmap,but url has changed, ignored!");
            }
        }
    };

    /**
     * 处理好的图片，通过Handler发送进主线程显示对象
     */
    private class LoadedImage {
        public ImageView view;
        public String url;
        public Bitmap bitmap;

        public LoadedImage(ImageView view, String url, Bitmap bitmap) {
            this.view = view;
            this.url = url;
            this.bitmap = bitmap;
        }
    }

    /**
     * 私有化构造方法
     */
    private ImageLoader(Context context) {
        this.context = context.getApplicationContext();
        diskCacheEnabled = false;//默认不使用磁盘缓存

        // 计算可使用的最大内存,单位kb
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // 取八分之一的可用内存作为缓存
        final int cacheSize = maxMemory / 8;
        //创建内存缓存
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            // Delegates through entrySize to bitmapSize; LruCache sums these KB values against
            // cacheSize, e.g. a 256 MB heap gives 262144 / 8 = 32768 KB.
            protected int sizeOf(String key, Bitmap bitmap) {
                return entrySize(key, bitmap);
            }

            protected int entrySize(String key, Bitmap bitmap) {
                return bitmapSize(key, bitmap);
            }

            protected int bitmapSize(String key, Bitmap bitmap) {
                // E.g. a 1000x1000 ARGB_8888 bitmap has 4000 row bytes, so 4000 * 1000 / 1024 =
                // 3906 KB; bitmaps under 1 KB count as 0.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }

        };


        //剩余空间足够时创建磁盘缓存
        File diskCacheDir = getDiskCacheDir(this.context, "bitmap");
        if (!diskCacheDir.exists()) {
            diskCacheDir.mkdirs();
        }

        // 50 * 1024 * 1024 = 52428800 bytes; the disk cache opens only above that free space.
        if (getUsableSpace(diskCacheDir) > 50 * 1024 * 1024) { // 剩余50mb起用磁盘缓存
            try {
                diskCache = DiskCache.open(diskCacheDir, 1, 1, 50 * 1024 * 1024); // 缓存空间50mb
                diskCacheEnabled = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取可用空间
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private long getUsableSpace(File path) {
        // Older devices multiply free blocks by block size with long casts so the product can't
        // overflow int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return path.getUsableSpace();
        }
        final StatFs stats = new StatFs(path.getPath());
        return (long) stats.getAvailableBlocks() * (long) stats.getBlockSize();
    }

    /**
     * 获取磁盘缓存的路径
     */
    public File getDiskCacheDir(Context context, String uniqueName) {
        String cachePath;
        // Prefers the external cache dir when storage is mounted and that dir exists; otherwise
        // uses the internal cache dir.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File externalCacheDir = context.getExternalCacheDir();
            cachePath = (externalCacheDir == null ? context.getCacheDir() : externalCacheDir).getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }

        return new File(cachePath, uniqueName);
    }

    /**
     * 获取单例
     */
    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader(CrossStitchApplication.getInstance());
        }

        return instance;
    }

    /**
     * 直接获取bitmap
     */
    public Bitmap getBitmap(String url) {
        String key = hashKey(url);
        Bitmap currentBitmap = getCachedBitmap(key);
        return currentBitmap;
    }

    /**
     * 加载并展示图片，使用默认大小
     *
     * @param url     文件路径
     * @param imageView 图片控件
     */
    public void display(String url, ImageView imageView) {
        // Width and height 0 make calculateInSampleSize return 1, so the file is decoded at full
        // size.
        loadAndDisplay(url, imageView, 0, 0);
    }

    /**
     * 加载并展示图片，按照给定的大小
     *
     * @param url       文件路径
     * @param imageView 图片控件
     * @param width     宽
     * @param height    高
     */
    public void displaySized(String url, ImageView imageView, int width, int height) {
        loadAndDisplay(url, imageView, width, height);
    }

    /**
     * The tag must be set before the cache check so a pending task for an earlier url on this view
     * is rejected by mainHandler. A hit is applied on the caller's thread; a miss queues a decode,
     * and only non-null bitmaps are posted, so an unreadable file leaves the view unchanged.
     */
    private void loadAndDisplay(final String url, final ImageView imageView, final int width, final int height) {
        //控制imageView实时获取url对应的bitmap,防止View复用导致的数据混乱
        imageView.setTag(R.id.imageloader_uri, url);

        Bitmap currentBitmap = getBitmap(url);

        if (currentBitmap == null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = loadFileBitmap(url, width, height);

                    if (bitmap != null) { //根据通知处理
                        mainHandler.obtainMessage(0, new LoadedImage(imageView, url, bitmap)).sendToTarget();
                    }
                }
            });
        } else {
            // The hit path clears the background but leaves scale type and visibility as they are,
            // unlike the async path in mainHandler.
            imageView.setImageBitmap(currentBitmap);
            imageView.setBackgroundColor(Color.TRANSPARENT);
        }
    }



    /**
     * 获取完整路径的hashKey
     * @param file 完整地址路径
     */
    private String hashKey(String file) {
        String key;

        try {
            // Yields 32 lowercase hex chars from the path's bytes in the default charset; if MD5
            // is unavailable the String hashCode is used instead.
            final MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(file.getBytes());
            key = bytesToHex(mDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            key = String.valueOf(file.hashCode());
        }
        return key;
    }

    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF maps a negative byte to 0..255, e.g. -1 becomes "ff"; one-digit
            // results such as "a" get a leading 0, so each byte gives two chars.
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() == 1) {
                sb.append(0);
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * 从外部存储加载图片
     */
    private Bitmap loadFileBitmap(String file, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.w(TAG, "load bitmap from UI Thread, it's not recommended!");
        }

        FileInputStream fis = null;
        String key = hashKey(file);
        try {
            fis = new FileInputStream(file);
            // 取得图片
            bitmap = BitmapDecoder.decodeSampledFile(fis.getFD(), reqWidth, reqHeight);
            // The key covers only the path, not the requested size, and cacheBitmap keeps the
            // first bitmap stored, so later requests for the same file at another size get the
            // earlier decode.
            if (bitmap != null) {
                cacheBitmap(key, bitmap);
            }
            closeStream(fis);
        } catch (IOException e) {
            // do nothing
        }

        return bitmap;
    }

    /**
     * Put-if-absent: an existing entry for the key is kept and the new bitmap is not cached.
     */
    private void cacheBitmap(String key, Bitmap bitmap) {if (getCachedBitmap(key) == null) {
            memoryCache.put(key, bitmap);
        }
    }

    private Bitmap getCachedBitmap(String key) {return memoryCache.get(key);
    }

    private void closeStream(FileInputStream fis) {
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 移除key对应的内存缓存bitmap
     */
    public void remove(String key) {
        // Takes the raw path or resource id string and hashes it here to match the cache key.
        memoryCache.remove(hashKey(key));
    }

    public void displayResource(final Resources resources, final int resId, final ImageView view) {
        // Resource ids share the same cache and tag checks as files, keyed by the decimal id
        // string.
        final String key = String.valueOf(resId);
        //控制imageView实时获取url对应的bitmap,防止View复用导致的数据混乱
        view.setTag(R.id.imageloader_uri, key);

        Bitmap currentBitmap = getBitmap(key);

        if (currentBitmap == null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = loadResourceBitmap(resources, resId);
                    if (bitmap != null) { //根据通知处理
                        mainHandler.obtainMessage(0, new LoadedImage(view, key, bitmap)).sendToTarget();
                    }
                }
            });
        } else {
            view.setImageBitmap(currentBitmap);
            view.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private Bitmap loadResourceBitmap(Resources resources, int resId) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.w(TAG, "load bitmap from UI Thread, it's not recommended!");
        }

        String key = hashKey(String.valueOf(resId));
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId); // 取得图片

        if (bitmap != null) {
            cacheBitmap(key, bitmap);
        }

        return bitmap;
    }
}
