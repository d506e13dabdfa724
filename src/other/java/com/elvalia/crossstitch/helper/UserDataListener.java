/*
 * Receives the one-time read of users/<uid> started by FirebaseHelper and queues a
 * UserDataSyncTask with the snapshot through executeFirst. It carries the helper, the Firebase
 * user and the reference the task needs to write back.
 */
package com.elvalia.crossstitch.helper;

import android.util.Log;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.elvalia.photogameutil.concurent.TaskExecutor;

public class UserDataListener implements ValueEventListener {
    final FirebaseHelper helper;
    final FirebaseUser user;
    final DatabaseReference reference;

    public UserDataListener(FirebaseHelper helper, FirebaseUser user, DatabaseReference reference) {
        this.helper = helper;
        this.user = user;
        this.reference = reference;
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        Log.e(FirebaseHelper.TAG, " updateUserFromReference onCancelled " + databaseError.getMessage());
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        TaskExecutor.getInstance().executeFirst(new UserDataSyncTask(this, 2, dataSnapshot));
    }
}
