// Stand-in for OneSignal 3 (see NotificationExtenderService).
package com.onesignal;

public class OSNotificationReceivedResult {
    /**
     * Title and body are direct fields here, not under payload as in OneSignal.
     */
    public final String title;
    public final String body;

    OSNotificationReceivedResult(String title, String body) {
        this.title = title;
        this.body = body;
    }
}
