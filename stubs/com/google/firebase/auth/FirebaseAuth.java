// Stand-in for Firebase Authentication: no server. Signed out at start; signInAnonymously signs in the
// local user (one per process, so signing in again after signOut is the same account) and the auth
// state listeners fire, on the main thread, as Firebase does.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    private static FirebaseAuth instance;
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FirebaseUser currentUser;
    private FirebaseUser localUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Like Firebase, a listener is called once when added, then on every sign-in and sign-out. */
    public void addAuthStateListener(final AuthStateListener listener) {
        listeners.add(listener);
        notify(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public Task<FirebaseUser> signInAnonymously() {
        if (localUser == null) {
            // The display name is fixed to a text here, while an anonymous Firebase user has no
            // display name.
            localUser = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), "Local user", null);
        }
        currentUser = localUser;
        notifyAll(listeners);
        // Returns a completed Task of the FirebaseUser itself, while Firebase returns a Task of
        // AuthResult.
        return Tasks.forResult(currentUser);
    }

    public void signOut() {
        currentUser = null;
        notifyAll(listeners);
    }

    private void notifyAll(List<AuthStateListener> all) {
        for (AuthStateListener l : new ArrayList<>(all)) {
            notify(l);
        }
    }

    private void notify(final AuthStateListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }
}
