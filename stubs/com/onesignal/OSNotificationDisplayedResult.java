// Stand-in for OneSignal 3 (see NotificationExtenderService).
package com.onesignal;

public class OSNotificationDisplayedResult {
    public int androidNotificationId;
}
