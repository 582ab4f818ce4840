/*
 * Posts the Notification carried in a broadcast's NOTIFICATION extra, under the id from its
 * REQUEST_CODE extra, after making sure the Conversions channel exists.
 */
package com.pdfconverter.publisher2pdf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/* Posts the notifications that the services broadcast with ACTION_SHOW_NOTIFICATION, unless an
 * earlier receiver of the ordered broadcast changed its result from RESULT_OK */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (getResultCode() != Activity.RESULT_OK) {
            return;
        }
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating this one when it is missing means it is in
        // place before the first notify. Its id matches the channel ConversionUtils builds
        // notifications for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && manager.getNotificationChannel("Conversions") == null) {
            manager.createNotificationChannel(new NotificationChannel("Conversions",
                    "Conversions", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Notification notification = intent.getParcelableExtra("NOTIFICATION");
        // A missing REQUEST_CODE gives id 0, and a later notification with the same id replaces
        // the one shown.
        manager.notify(intent.getIntExtra("REQUEST_CODE", 0), notification);
    }
}
