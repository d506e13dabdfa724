// Small working replacement for the Firebase Realtime Database: one JSON-like tree (maps, Long,
// Double, String, Boolean) kept in this process, with child paths, setValue/removeValue, single and
// live value listeners (called on the main thread) and bean mapping in DataSnapshot.getValue(Class).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    final Map<String, Object> root = new LinkedHashMap<>();
    final List<Object[]> liveListeners = new ArrayList<>(); // {path, ValueEventListener}
    final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    synchronized Object read(String path) {
        Object node = root;
        for (String key : split(path)) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return Values.copy(node);
    }

    @SuppressWarnings("unchecked")
    synchronized void write(String path, Object value) {
        String[] keys = split(path);
        if (keys.length == 0) {
            root.clear();
            if (value instanceof Map) {
                root.putAll((Map<String, Object>) value);
            }
        } else {
            Map<String, Object> node = root;
            for (int i = 0; i < keys.length - 1; i++) {
                Object next = node.get(keys[i]);
                if (!(next instanceof Map)) {
                    next = new LinkedHashMap<String, Object>();
                    node.put(keys[i], next);
                }
                node = (Map<String, Object>) next;
            }
            // Empty maps, whether written or left behind when the last child is removed, stay as
            // nodes for which exists() is true, while Firebase keeps no empty nodes.
            if (value == null) {
                node.remove(keys[keys.length - 1]);
            } else {
                node.put(keys[keys.length - 1], value);
            }
        }
        // a change at a path concerns listeners above it, at it and below it
        for (Object[] l : new ArrayList<>(liveListeners)) {
            String p = (String) l[0];
            // Fires on every overlapping write even when the stored value is unchanged, while
            // Firebase raises value events only when data actually changes.
            if (p.equals(path) || p.startsWith(path + "/") || path.startsWith(p + "/") || p.isEmpty() || path.isEmpty()) {
                fire(p, (ValueEventListener) l[1]);
            }
        }
    }

    void fire(final String path, final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(key(path), read(path));
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    static String[] split(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    static String key(String path) {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }
}
