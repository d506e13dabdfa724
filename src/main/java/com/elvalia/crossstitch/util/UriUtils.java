/*
 * Resolves a picked uri to a readable local file path in three tries: a file uri's own path, then
 * the media store's data column when it names a readable file, and otherwise a byte copy of the
 * content into the app cache.
 */
package com.elvalia.crossstitch.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File paths of picked content.
 */
public class UriUtils {

    /**
     * The file behind the uri: a file uri's own path, the media store's file, or else a copy of the
     * content in the cache. Null when the content can't be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file uri already carries the path, so the content resolver is not consulted.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            // The column may be missing, null or name a file this app cannot read; each of these
            // falls through to copying.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0) && new File(cursor.getString(0)).canRead()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException ignore) {
            // the provider has no file column
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The copy always has the same name, so each call overwrites the previous copy and a path
        // returned earlier then shows the newest content.
        File copy = new File(context.getCacheDir(), "picked_image");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            // Resources open in order, so the output file has already been created or emptied when
            // this check runs.
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return copy.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            // Any read or write failure, or an exception from the provider, ends in null.
            return null;
        }
    }
}
