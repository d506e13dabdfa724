// Replacement for the Firebase Realtime Database (see FirebaseDatabase): a copy of a subtree.
package com.google.firebase.database;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    /** Long, Double, String, Boolean or Map, as Firebase gives them; null when nothing is stored. */
    public Object getValue() {
        return value;
    }

    /**
     * Fills fields directly by name, not through setters as Firebase does.
     */
    public <T> T getValue(Class<T> valueType) {
        return Values.toBean(value, valueType);
    }
}
