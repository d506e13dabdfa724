package com.elvalia.crossstitch.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public MyFirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        new StringBuilder().append("From: ").append(remoteMessage.getFrom());
        // handleDataMessage runs only when the data payload has at least one entry; the
        // notification part below is checked separately, so a message carrying both runs both
        // branches.
        if (remoteMessage.getData().size() > 0) {
            new StringBuilder().append("Message data payload: ").append(remoteMessage.getData());
            handleDataMessage();
        }
        if (remoteMessage.getNotification() != null) {
            new StringBuilder().append("Message Notification Body: ").append(remoteMessage.getNotification().getBody());
        }
    }

    public final void handleDataMessage() {
    }
}
