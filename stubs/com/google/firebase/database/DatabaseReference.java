// Replacement for the Firebase Realtime Database (see FirebaseDatabase): a path in the tree.
package com.google.firebase.database;

public class DatabaseReference {
    private final FirebaseDatabase db;
    private final String path;

    DatabaseReference(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(db, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public String getKey() {
        return FirebaseDatabase.key(path);
    }

    /**
     * Returns nothing, where Firebase returns a Task<Void> that completes when the write is
     * committed.
     */
    public void setValue(Object value) {
        db.write(path, Values.toTree(value));
    }

    public void removeValue() {
        db.write(path, null);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.fire(path, listener);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        synchronized (db) {
            db.liveListeners.add(new Object[]{path, listener});
        }
        db.fire(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        synchronized (db) {
            for (int i = db.liveListeners.size() - 1; i >= 0; i--) {
                if (db.liveListeners.get(i)[1] == listener && path.equals(db.liveListeners.get(i)[0])) {
                    db.liveListeners.remove(i);
                }
            }
        }
    }
}
