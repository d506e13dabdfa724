/*
 * Builds an ACTION_SEND intent for an image file, text or both and opens the system chooser,
 * optionally limited to one installed app picked by package name. shareTo maps a share button id
 * to that package and its not-installed message; shareViaPackage builds the intent and reports
 * whether a share screen was shown.
 */
package com.elvalia.crossstitch.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import androidx.core.content.FileProvider;
import android.widget.Toast;

import com.elvalia.crossstitch.R;

import java.io.File;
import java.util.List;

public class ShareUtil {
    /**
     * 分享
     * @param targetId      分享目标App的id
     * @param uri          图片路径
     * @param text          文本
     */
    public static boolean shareTo(int targetId, Context context, String uri, String text) {
        boolean hasApp = false;
        // An unknown id shares nothing, shows no message and returns false.
        switch (targetId) {
            case R.id.share_fb:

                hasApp = shareViaPackage("com.facebook.katana", R.string.facebook_not_install, context, uri, text);

                break;
            case R.id.share_ins:
                hasApp = shareViaPackage("com.instagram.android", R.string.ins_not_install, context, uri, text);
                break;
            case R.id.share_twi:
                hasApp = shareViaPackage("com.twitter.android", R.string.twi_not_install, context, uri, text);
                break;
            case R.id.share_more:
                // With no target package the chooser lists every matching app, and the 0 message
                // id is never shown because hasApp stays true.
                hasApp = shareViaPackage(null, 0, context, uri, text);
                break;
            default:

                break;
        }

        return hasApp;
    }

    public static boolean shareViaPackage(String targetPackage, int errMsgRes, Context ctx, String imagePath, String text) {
        boolean hasApp = true;

        //注意是用分享多个Extra，FLAGS用默认设置
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        // 设置分享文件的MIME类型
        if (imagePath == null) { // 只有文本
            shareIntent.setType("text/plain");
        } else {
            if (text == null) {
                shareIntent.setType("image/png");
            } else {
                shareIntent.setType("image/png;text/plain");
            }
        }

        //如果有图片，返回一个内容uri
        if (imagePath != null) {
            // FileProvider turns the file into a content URI under the authority in
            // R.string.authorities, which must match the app's declared provider; it throws if the
            // file lies outside that provider's configured paths.
            String authority = ctx.getResources().getString(R.string.authorities);
            File imageFile = new File(imagePath);
            Uri uri = FileProvider.getUriForFile(ctx, authority, imageFile);

            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        if (text != null) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        }


        if (targetPackage != null) {
            PackageManager packageManager = ctx.getPackageManager();
            hasApp = false;

            List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(shareIntent, 0);
            if (!resolveInfos.isEmpty()) {
                //如果指定的分享目标存在，便将intent的包名设置为这个值
                for (ResolveInfo info : resolveInfos) {
                    // Match is by substring on the lower-cased package name, so any resolved
                    // package containing the target string qualifies; the first one found wins.
                    if (info.activityInfo.packageName.toLowerCase().contains(targetPackage)) {
                        shareIntent.setPackage(info.activityInfo.packageName);
                        hasApp = true;
                        break;
                    }
                }
            }
        }

        //如果目标目标app没有安装，提示用户
        if (!hasApp) {
            Toast.makeText(ctx, errMsgRes, Toast.LENGTH_SHORT).show();
        } else {// 激活分享的Activity 分享活动
            // Even with a package set, createChooser is still used, so the chooser lists only that
            // package's activities.
            ctx.startActivity(Intent.createChooser(shareIntent, "Share my cross stitch to :"));
        }

        return hasApp;
    }
}
