/*
 * Checks a storage permission and, when it is missing, asks the user, returning whether it was
 * already held.
 */
package com.elvalia.crossstitch.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtil {
    /**
     * 申请写入外部存储权限
     */
    public static boolean requestWriteStoragePermission(Activity activity) {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        return requestPermission(activity, permission, 609);
    }

    /**
     * 申请读取外部存储权限
     */
    public static boolean requestReadStoragePermission(Activity activity) {
        String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        return requestPermission(activity, permission, 261);
    }

    /**
     * Returns true only if already granted; otherwise the dialog result arrives later in the
     * activity's onRequestPermissionsResult with reqCode (609 for write, 261 for read).
     */
    public static boolean requestPermission(Activity activity, String permission, int reqCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            // 申请用户权限
            ActivityCompat.requestPermissions(activity, new String[]{permission}, reqCode);
            return false;
        }

        return true;
    }
}
