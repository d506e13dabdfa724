/*
 * Refreshes the localized group and category names on a background thread. Each run downloads
 * language.json to a temp file, renames it into place, stores the server language version, and
 * rebuilds AppConfig.groups and AppConfig.categories from the group and category objects. It
 * always ends by stamping today under refresh_works, as ConfigFileUpdateTask does.
 */
package com.elvalia.crossstitch.helper;

import android.util.SparseArray;

import com.elvalia.crossstitch.util.AppConfig;
import com.elvalia.crossstitch.util.AppConstants;
import com.elvalia.crossstitch.util.CrossStitchApplication;
import com.elvalia.photogameutil.concurent.BackgroundTask;
import com.elvalia.photogameutil.core.FileDownloader;
import com.elvalia.photogameutil.core.JsonFiles;
import com.elvalia.photogameutil.core.PreferenceStore;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageFileUpdateTask extends BackgroundTask {
    private final ConfigValueListener listener;
    private final long version;
    private final String today;

    public LanguageFileUpdateTask(ConfigValueListener listener, int priority, long version, String today) {
        super(priority);

        this.listener = listener;
        this.version = version;
        this.today = today;
    }

    @Override
    public void run() {
        File path = new File(CrossStitchApplication.getInstance().getFilesDir(), "config");
        File languageFile = new File(path, "language.json");
        File tempFile = new File(path, languageFile.getName() + ".temp");
        // There is no version check here; a failed download leaves the old file and the cached
        // names untouched.
        if (FileDownloader.download(AppConstants.languageUrl, tempFile)) {
            tempFile.renameTo(languageFile);
            JSONObject language = JsonFiles.readJson(languageFile);
            if (language != null) {
                try {
                    // The version is saved before parsing, so a missing group or category key
                    // still marks this version as loaded.
                    PreferenceStore.putInt(listener.helper.context, "language", (int) version);
                    AppConfig.languageVersion = (int) version;
                    JSONObject group = language.getJSONObject("group");
                    JSONObject category = language.getJSONObject("category");

                    AppConfig.groups = new SparseArray<>();
                    JsonFiles.fillSparseArray(group, AppConfig.groups);
                    AppConfig.categories = new SparseArray<>();
                    JsonFiles.fillSparseArray(category, AppConfig.categories);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        PreferenceStore.putString(listener.helper.context, "refresh_works", today);
    }
}
