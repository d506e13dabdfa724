package com.elvalia.crossstitch.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public MyFirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // handleDataMessage runs only when the data payload has at least one entry.
        if (remoteMessage.getData().size() > 0) {
            handleDataMessage();
        }
    }

    public final void handleDataMessage() {
    }
}
