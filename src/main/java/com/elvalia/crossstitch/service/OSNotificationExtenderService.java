/*
 * Intercepts each incoming OneSignal notification, sets its accent color from the c2 resource, and
 * displays it itself. onNotificationProcessing wraps applyColor in a NotificationCompat extender
 * passed through override settings, then calls displayNotification and logs the returned Android
 * notification id.
 */
package com.elvalia.crossstitch.service;

import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.elvalia.crossstitch.R;
import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationDisplayedResult;
import com.onesignal.OSNotificationReceivedResult;

public class OSNotificationExtenderService extends NotificationExtenderService {
    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {
        NotificationExtenderService.OverrideSettings overrideSettings = new NotificationExtenderService.OverrideSettings();
        overrideSettings.extender = new NotificationCompat.Extender() {
            @Override
            public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
                return applyColor(builder);
            }
        };
        OSNotificationDisplayedResult displayedResult = displayNotification(overrideSettings);
        Log.d("OneSignalExample", "Notification displayed with id: " + displayedResult.androidNotificationId);
        // Returning true reports the notification as handled here, so OneSignal does not show its
        // own copy.
        return true;
    }

    private NotificationCompat.Builder applyColor(NotificationCompat.Builder builder) {
        return builder.setColor(getBaseContext().getResources().getColor(R.color.c2));
    }
}
