/*
 * Brings the local catalogue in line with the server's cross-stitch config file on a background
 * thread. It downloads the file to a temp name only when the Firebase version is newer than
 * AppConfig.configVersion, and renames it into place. It then reads whatever copy of the file
 * exists and inserts any categories, groups and works the database does not yet hold. Images are
 * not fetched here: each one gets a DownloadTask row whose id becomes its local path, and
 * FirebaseHelper.downloadTask fetches it later. Every run ends by stamping today's date under
 * "refresh_works", which ConfigValueListener compares before scheduling this task again.
 */
package com.elvalia.crossstitch.helper;

import android.os.Bundle;
import android.os.Message;

import com.elvalia.crossstitch.dao.model.Category;
import com.elvalia.crossstitch.dao.model.DownloadTask;
import com.elvalia.crossstitch.dao.model.Group;
import com.elvalia.crossstitch.dao.model.Work;
import com.elvalia.crossstitch.util.AppConfig;
import com.elvalia.crossstitch.util.AppConstants;
import com.elvalia.crossstitch.util.CrossStitchApplication;
import com.elvalia.photogameutil.concurent.BackgroundTask;
import com.elvalia.photogameutil.core.FileDownloader;
import com.elvalia.photogameutil.core.JsonFiles;
import com.elvalia.photogameutil.core.PreferenceStore;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class ConfigFileUpdateTask extends BackgroundTask {
    private final ConfigValueListener listener;
    /**
     * Config version read from Firebase; it is narrowed to int whenever it is stored.
     */
    private final long version;
    /**
     * Short-format date string from ConfigValueListener, written to refresh_works at the end of
     * run.
     */
    private final String today;

    public ConfigFileUpdateTask(ConfigValueListener listener, int priority, long version, String today) {
        super(priority);

        this.listener = listener;
        this.version = version;
        this.today = today;
    }

    @Override
    public void run() {
        File path = new File(CrossStitchApplication.getInstance().getFilesDir(), "config");
        File crossStitchFile = new File(path, "cross_stitch.json");
        File tempFile = new File(path, crossStitchFile.getName() + ".temp");
        // The file counts as current when the cached version is at least the server one: cached 5
        // with server 5 skips the download, while cached 4 with server 5 fetches it.
        boolean current = AppConfig.configVersion >= version;
        if (!current &&
                FileDownloader.download(AppConstants.configUrl, tempFile)) {
            current = tempFile.renameTo(crossStitchFile);
        }

        // The file is read even when no download happened, so an older file on disk still feeds
        // the database; a missing or unreadable file gives null and skips straight to the date
        // stamp.
        JSONObject jsonObject = JsonFiles.readJson(crossStitchFile);
        if (jsonObject != null) {
            // The version is recorded only once its file is in place, so a failed download is tried
            // again on a later run.
            if (current) {
                AppConfig.configVersion = (int) version;
                PreferenceStore.putInt(listener.helper.context, "version", (int) version);
            }

            try {
                // These are the rows the database already holds; groups and works are added only
                // when absent from these sets, so repeated runs don't duplicate rows.
                Set<String> sourcePaths = listener.helper.workService.getSourcePaths();
                Set<Integer> serverIds = listener.helper.groupService.getServerIds();
                // Whole days since the epoch in UTC: 172,800,000 ms gives 172800 s, then 7200,
                // then 2.
                int date = (int) (System.currentTimeMillis() / 1000 / 24 / 3600);
                JSONObject groups = jsonObject.getJSONObject("groups");
                JSONObject categories = jsonObject.getJSONObject("categories");

                Group group;
                // Each key of groups is the group's server id as a decimal string; parseInt throws
                // on anything else, and the catch below then ends the whole loop.
                Iterator<String> iterator = groups.keys();
                while (iterator.hasNext()) {
                    int serverId = Integer.parseInt(iterator.next());
                    JSONObject json = groups.getJSONObject(String.valueOf(serverId));
                    // Categories are matched by the number given in the file; an unknown number
                    // creates a category named from the categories object under that same key.
                    Category category = listener.helper.categoryService.getCategory(json.getInt("category"));
                    long categoryId;
                    if (category == null) {
                        category = new Category();
                        category.setNumber(json.getInt("category"));

                        category.setName(categories.getJSONObject(String.valueOf(category.getNumber())).getString("name"));
                        categoryId = listener.helper.categoryService.insert(category);
                    } else {
                        categoryId = category.getId();
                    }

                    long groupId;
                    // A new server id gets a cover DownloadTask of type 1 and a cover path of
                    // localPathPrefix plus that task's id, which stands until the download
                    // completes.
                    if (!serverIds.contains(serverId)) {
                        DownloadTask downloadTask = new DownloadTask();
                        downloadTask.setUrl(AppConstants.serverUrl + json.getString("cover"));
                        downloadTask.setType(1);
                        downloadTask.setTargetId(0);
                        long id = listener.helper.downloadTaskService.insert(downloadTask);

                        group = new Group();
                        group.setServerId(serverId);
                        group.setCover(AppConstants.localPathPrefix + id);
                        group.setName(json.getString("name"));
                        group.setEnable(json.getInt("enable"));
                        group.setPrice(json.getInt("price"));
                        group.setSize(json.getInt("size"));
                        group.setDate(json.getInt("date"));

                        // configVersion was raised above when the file is current, so a new group
                        // carries the version in effect after this update.
                        group.setVersion(AppConfig.configVersion);

                        groupId = listener.helper.groupService.insertGroup(group, categoryId);
                    } else {
                        group = listener.helper.groupService.getGroupByServerId(serverId);
                        groupId = group.getId();
                    }

                    // A group whose date value is below today's day number sends message 4 with
                    // its category id; with no handler attached the message is dropped.
                    if (group.getDate() < date) {
                        Message message = new Message();
                        message.what = 4;
                        Bundle data = new Bundle();
                        data.putLong("id", categoryId);
                        message.setData(data);
                        if (listener.helper.handler != null) {
                            listener.helper.handler.sendMessage(message);
                        }
                    }

                    // Works are keyed "1" up to workCount in the group's JSON, and index i-1
                    // stores them zero-based.
                    for (int i = 1; i <= group.getWorkCount(); i++) {
                        JSONObject workJson = json.getJSONObject("" + i);
                        String srcPath = workJson.getString("srcPath");
                        // A work is skipped when any stored source path contains its srcPath as a
                        // substring.
                        if (listener.contains(sourcePaths, srcPath)) continue;

                        // Each work needs two type-0 tasks, one for the source image and one for
                        // the pixel image; the work's paths hold localPathPrefix plus each task id
                        // until the files arrive.
                        DownloadTask downloadTask = new DownloadTask();
                        downloadTask.setUrl(AppConstants.serverUrl + workJson.getString("srcPath"));
                        downloadTask.setType(0);
                        downloadTask.setTargetId(0);
                        long sourceId = listener.helper.downloadTaskService.insert(downloadTask);

                        downloadTask = new DownloadTask();
                        downloadTask.setUrl(AppConstants.serverUrl + workJson.getString("path"));
                        downloadTask.setType(0);
                        downloadTask.setTargetId(0);
                        long pixelId = listener.helper.downloadTaskService.insert(downloadTask);

                        Work work = new Work();
                        work.setBlockSize(32);
                        work.setMode(0);
                        work.setLocked(0);
                        work.setSourcePath(AppConstants.localPathPrefix + sourceId);
                        work.setPixelPath(AppConstants.localPathPrefix + pixelId);
                        work.setCreateTime(System.currentTimeMillis());
                        work.setIndex(i - 1);
                        work.setShareLink("share_link");
                        listener.helper.workService.insertWork(work, groupId);
                    }

                }
            } catch (Exception e) {
                // Any failure, from a missing JSON key to a bad id, stops the loop here; rows
                // inserted before it stay, and the date stamp below still runs.
                e.printStackTrace();
            }
        }

        // This is written whether or not the update succeeded, so the date part of
        // ConfigValueListener's check won't start another run today, though a newer version still
        // will.
        PreferenceStore.putString(listener.helper.context, "refresh_works", today);
    }
}
