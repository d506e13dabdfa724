// Stand-in for Firebase Cloud Messaging (see FirebaseMessagingService).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike Firebase's class, this stub lacks getFrom and getNotification.
 */
public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    RemoteMessage(Bundle extras) {
        for (String key : extras.keySet()) {
            Object v = extras.get(key);
            if (v instanceof String && !key.equals("from") && !key.equals("body")) {
                data.put(key, (String) v);
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
