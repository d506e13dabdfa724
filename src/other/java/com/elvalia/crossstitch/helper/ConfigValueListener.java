/*
 * Reacts to the single read of the Firebase config node by scheduling the config and language
 * update tasks on the TaskExecutor. Each task starts when its server version is newer than the
 * cached one, or when refresh_works does not hold today's date. Both tasks reach the services,
 * context and handler through this listener's helper.
 */
package com.elvalia.crossstitch.helper;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.elvalia.crossstitch.util.AppConfig;
import com.elvalia.photogameutil.concurent.TaskExecutor;
import com.elvalia.photogameutil.core.PreferenceStore;

import java.util.Date;
import java.util.Set;

public class ConfigValueListener implements ValueEventListener {
    final FirebaseHelper helper;

    public ConfigValueListener(FirebaseHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        Log.e(FirebaseHelper.TAG, "onCancelled");
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        if (dataSnapshot.getValue() != null) {
            long version = (Long) dataSnapshot.child("version").getValue();
            long language = (Long) dataSnapshot.child("language").getValue();
            String dateRefreshed = PreferenceStore.getString(helper.context, "refresh_works", "");
            String today = helper.SDF.format(new Date());
            // Both checks share the same dateRefreshed, so on a new day both tasks run even when
            // neither version changed.
            if (AppConfig.configVersion < version || !today.equals(dateRefreshed)) {
                TaskExecutor.getInstance().execute(new ConfigFileUpdateTask(this, 0, version, today));
            }

            if (AppConfig.languageVersion < language || !today.equals(dateRefreshed)) {
                TaskExecutor.getInstance().execute(new LanguageFileUpdateTask(this, 0, language, today));
            }
        }
    }

    /**
     * This is a substring test because a downloaded source path is files/source_bitmap/ followed
     * by the server-relative path: "/files/source_bitmap/a/b.jpg" contains "a/b.jpg". Null entries
     * are skipped, and an empty set returns false.
     */
    public final boolean contains(Set<String> paths, String src) {
        for (String path : paths) {
            if (path != null && path.contains(src)) {
                return true;
            }
        }
        return false;
    }
}
