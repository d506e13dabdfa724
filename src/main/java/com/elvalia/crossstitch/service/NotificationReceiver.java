/*
 * Turns a broadcast carrying a notification type, and optionally a bundle with a work id, into a
 * system notification. Its title and text are picked at random from string arrays chosen for that
 * type. onReceive picks the arrays and drops unfinished-work reminders when the work is missing or
 * finished. It then hands the chosen strings to showNotification, which builds the tap intent back
 * to MainActivity and posts the notification. The type number is both the notification id and the
 * pending-intent request code, so a later broadcast of the same type replaces the earlier
 * notification.
 */
package com.elvalia.crossstitch.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.activity.MainActivity;
import com.elvalia.crossstitch.dao.entity.Design;
import com.elvalia.crossstitch.repository.WorkRepository;

import java.util.Random;

public class NotificationReceiver extends BroadcastReceiver {

   public static final String TAG = NotificationReceiver.class.getSimpleName();

   public final void showNotification(Context context, int notification_type, String message, String title, Bundle bundle) {
     NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

     if (manager == null)
        return;

     // The type and bundle are copied onto the launch intent under the same keys onReceive reads
     // them from.
     Intent intent = new Intent(context, MainActivity.class);
     intent.putExtra("N_TYPE", notification_type);
     if (bundle != null) {
       intent.putExtra("notification_bundle_key", bundle);
     }
     intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
     // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent with the same
     // request code. FLAG_IMMUTABLE exists only from API 23, hence the version check.
     int pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
       pendingIntentFlag = pendingIntentFlag | PendingIntent.FLAG_IMMUTABLE;
     }
     // Using the type as request code gives each type its own pending intent, so tapping one
     // reminder does not carry another type's extras.
     PendingIntent pendingIntent = PendingIntent.getActivity(context, notification_type, intent, pendingIntentFlag);

     Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

     NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "my_channel_id")
         .setContentIntent(pendingIntent)
         .setSmallIcon(R.drawable.ic_stat_ic_notification)
         .setColor(ContextCompat.getColor(context, R.color.c2))
         .setContentTitle(title)
         .setContentText(message)
         .setAutoCancel(true)
         .setSound(soundUri);

     // From API 26 a notification must belong to a channel. The fixed id puts every type in one
     // channel, which takes the current title as its name.
     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
       NotificationChannel notificationChannel = new NotificationChannel("my_channel_id", title, NotificationManager.IMPORTANCE_DEFAULT);
       manager.createNotificationChannel(notificationChannel);
       mBuilder.setChannelId(notificationChannel.getId());
     }
     // Posting with the type as id replaces any notification of that type still showing.
     manager.notify(notification_type, mBuilder.build());
   }

   @Override
   public void onReceive(Context context, Intent intent) {
     String message;
     String title;
     // A broadcast without N_TYPE is treated as type 901, an unfinished-work reminder.
     int notification_type = intent.getIntExtra("N_TYPE", 901);
     Bundle bundle = intent.getBundleExtra("notification_bundle_key");
     WorkRepository workRepository = new WorkRepository();
     Long work_id = -1L;
     if (bundle != null)
       work_id = bundle.getLong("work_id", -1L);
     Log.e(TAG, "notification type : " + notification_type + " w_id " + work_id);
     Random oRandom = new Random();
     Resources res = context.getResources();
     String[] titleList = {};
     String[] messageList = {};

     switch (notification_type) {
       // unfinished work reminders
       case 901:
       case 902: {
         // Work reminders need a work id in the bundle. Without one, or when the work is gone or
         // its finished flag is 1, nothing is shown.
         if (work_id == -1L)
           return;
         Design work = workRepository.getWork(work_id);
         if (work == null || work.getFinished() == 1)
           return;

         titleList = res.getStringArray(R.array.notification_non_completed_title);
         messageList = res.getStringArray(R.array.notification_non_completed_message);
         break;
       }

      // come back reminders
      case 931:
      case 932: {
        titleList = res.getStringArray(R.array.notification_come_back_title);
        messageList = res.getStringArray(R.array.notification_come_back_message);
        break;
      }

       // daily bonus reminder
       case 961: {
         titleList = res.getStringArray(R.array.notification_daily_bonus_title);
         messageList = res.getStringArray(R.array.notification_daily_bonus_message);
         break;
       }
     }
     // One index picks both title and message, so the pair stays matched, and titleList must be at
     // least as long as messageList. With five messages, nextInt(5) yields 0 to 4.
     int randomPosition = oRandom.nextInt(messageList.length);
     title = titleList[randomPosition];
     message = messageList[randomPosition];
     showNotification(context, notification_type, message, title, bundle);
   }
}
