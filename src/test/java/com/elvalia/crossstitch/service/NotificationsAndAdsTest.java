/*
 * Drives notifications and ads from outside the app under Robolectric. Reminder types go straight
 * into NotificationReceiver.onReceive, and push payloads start OSNotificationExtenderService and
 * MyFirebaseMessagingService. Ads run through AdSplashActivity and AdManager. Posted notifications
 * are read back from the shadow NotificationManager through notifications(), so each test checks
 * what was posted: its channel, texts, colour and the intent it opens. Starts and EditorTest
 * supply the started app and a saved work for the tests that need them.
 */
package com.elvalia.crossstitch.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.elvalia.ads.AdSplashActivity;
import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.Starts;
import com.elvalia.crossstitch.activity.EditorTest;
import com.elvalia.crossstitch.activity.MainActivity;
import com.elvalia.crossstitch.ad.AdEventListener;
import com.elvalia.crossstitch.ad.AdManager;
import com.elvalia.crossstitch.dao.entity.Design;
import com.elvalia.crossstitch.repository.WorkRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NotificationsAndAdsTest {

    /**
     * Shadow of the application's NotificationManager; Robolectric records each posted
     * notification there by id, which getNotification, getAllNotifications and size read back.
     */
    private static ShadowNotificationManager notifications() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Calls onReceive directly instead of sending a broadcast, so the receiver has run when this
     * returns. The Intent carries the type under N_TYPE and a Bundle under notification_bundle_key
     * holding work_id; -1 is passed where no work is meant.
     */
    private static void broadcast(int type, long workId) {
        Bundle bundle = new Bundle();
        bundle.putLong("work_id", workId);
        new NotificationReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent().putExtra("N_TYPE", type).putExtra("notification_bundle_key", bundle));
    }

    @Test
    public void eachReminderTypePostsItsNotificationOpeningTheMainScreen() throws Exception {
        Starts.splash();
        Application app = RuntimeEnvironment.getApplication();
        Design work = EditorTest.smallWork();
        broadcast(901, work.getId());
        // Looked up by the type itself, so the receiver must post type 901 under notification id
        // 901.
        Notification unfinished = notifications().getNotification(901);
        assertEquals("my_channel_id", unfinished.getChannelId());
        assertTrue(Arrays.asList(app.getResources().getStringArray(R.array.notification_non_completed_title))
                .contains(unfinished.extras.getString(Notification.EXTRA_TITLE)));
        // getSavedIntent unwraps the PendingIntent; a tap must open MainActivity carrying the same
        // type and the same work id forward.
        Intent opens = shadowOf(unfinished.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(901, opens.getIntExtra("N_TYPE", 0));
        assertEquals((long) work.getId(), opens.getBundleExtra("notification_bundle_key").getLong("work_id"));

        // Types 931 and 961 are sent with no work id (-1) and must still post. For 961, the text
        // must be one of the notification_daily_bonus_message strings.
        broadcast(931, -1);
        broadcast(961, -1);
        assertTrue(Arrays.asList(app.getResources().getStringArray(R.array.notification_daily_bonus_message))
                .contains(notifications().getNotification(961).extras.getString(Notification.EXTRA_TEXT)));
        assertNotNull(notifications().getNotification(931));
        // The channel must be registered on the manager itself, not only named on the
        // notification.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("my_channel_id"));
    }

    @Test
    public void noReminderForAFinishedOrMissingWork() throws Exception {
        Starts.splash();
        Design work = EditorTest.smallWork();
        work.setFinished(1); // finished
        // Saved, because the receiver is handed only the id and must read the finished flag from
        // storage.
        new WorkRepository().updateWork(work);
        broadcast(902, work.getId());
        // An id with no saved work and the -1 id must both post nothing.
        broadcast(901, 987654);
        broadcast(901, -1);
        // size counts every posted notification, so a single post from any of the three broadcasts
        // fails the test.
        assertEquals(0, notifications().size());
    }

    @Test
    public void pushMessagesReachTheServices() {
        Application app = RuntimeEnvironment.getApplication();
        // create then startCommand(0, 1) runs onStartCommand with no flags and start id 1. The
        // service must post the body extra as the notification text and then stop itself.
        ServiceController<OSNotificationExtenderService> oneSignal = Robolectric.buildService(OSNotificationExtenderService.class,
                new Intent().putExtra("title", "New pictures").putExtra("body", "Ten new birds")).create().startCommand(0, 1);
        Notification shown = notifications().getAllNotifications().get(0);
        assertEquals("Ten new birds", shown.extras.getString(Notification.EXTRA_TEXT));
        // The colour is resolved through ContextCompat so it compares as the same int the
        // notification stores.
        assertEquals(ContextCompat.getColor(app, R.color.c2), shown.color);
        assertTrue(shadowOf(oneSignal.get()).isStoppedBySelf());

        ServiceController<MyFirebaseMessagingService> fcm = Robolectric.buildService(MyFirebaseMessagingService.class,
                new Intent().putExtra("from", "server").putExtra("gift", "1")).create().startCommand(0, 1);
        assertTrue(shadowOf(fcm.get()).isStoppedBySelf());
    }

    @Test
    public void adSplashClosesAfterItsDelayAndIgnoresBack() throws Exception {
        // setup runs create, start and resume, so the content view and window flags are in place
        // before the checks.
        ActivityController<AdSplashActivity> c = Robolectric.buildActivity(AdSplashActivity.class).setup();
        assertEquals(1, ((android.view.ViewGroup) c.get().findViewById(android.R.id.content)).getChildCount());
        assertTrue((c.get().getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        Starts.idle(500);
        // Back is pressed partway through the wait and must not finish the activity. It must be
        // finishing only after the further idle.
        c.get().onBackPressed();
        assertFalse(c.get().isFinishing());
        Starts.idle(400);
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void anInterstitialReachesTheAppsListener() throws Exception {
        MainActivity main = Starts.main();
        // An array because the anonymous listener can capture only effectively final locals; index
        // 0 records onAdLoaded and index 1 records onAdFailed.
        final boolean[] loaded = {false, false};
        AdManager.setAdListener(new AdEventListener() {
            public void onAdLoaded() { loaded[0] = true; }
            public void onAdFailed() { loaded[1] = true; } // AdAgent reports the closed ad here
            public void onAdShown() { }
            public void onAdClicked() { }
            public void onAdClosed() { }
        });
        // The interstitial's callbacks arrive as posted main-looper tasks, so the idle must let
        // them run before the asserts.
        AdManager.showInterstitial(main, "main");
        Starts.idle(200);
        assertTrue(loaded[0]);
        assertTrue(loaded[1]); // it was shown and closed
    }
}
