/*
 * Static helpers used across the conversion flow. They say where output goes and whether it can be
 * written, look up entries by id, and hold back an upload whose source file is busy in another
 * entry. They also build the failure notification for the Conversions channel that
 * NotificationReceiver creates.
 */
package com.pdfconverter.publisher2pdf.models;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;

import androidx.core.app.NotificationCompat;

import com.pdfconverter.publisher2pdf.R;
import com.pdfconverter.publisher2pdf.activities.MainActivity;

import java.io.File;
import java.util.ArrayList;

/* Helpers shared by the conversion services */
public class ConversionUtils {

    /* The folder converted files are saved in */
    public static File getOutputFolder() {
        // The shared public Downloads folder, not an app-private directory.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /* Analytics event parameters: the first pair, and the second when its key is not null */
    public static Bundle createEventBundle(String key, String value, String key2, String value2) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        // A null key2 skips the second pair; a null value2 with a non-null key2 is stored as null.
        if (key2 != null) {
            bundle.putString(key2, value2);
        }
        return bundle;
    }

    /* The name to save the converted file under, or null when the output folder can't be written */
    public static String resolveOutputName(String newName, Conversion conversion, Context context) {
        File folder = getOutputFolder();
        // mkdirs also creates missing parent folders. The check fails when storage is not mounted,
        // or when the folder neither exists nor can be created.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !(folder.isDirectory() || folder.mkdirs())) {
            return null;
        }
        // Once the storage checks pass, the proposed name is returned as given.
        return newName;
    }

    public static Conversion findById(String id, ArrayList<Conversion> conversions) {
        // Linear scan that returns the first entry with that id, or null; a null id matches
        // nothing.
        for (Conversion conversion : conversions) {
            if (conversion.getId().equals(id)) {
                return conversion;
            }
        }
        return null;
    }

    public static boolean containsConversion(ArrayList<Conversion> conversions, Conversion conversion) {
        // Matches by id only, so a different object for the same entry still counts as contained.
        return findById(conversion.getId(), conversions) != null;
    }

    /* True while another queue entry with the same input Uri is being converted or downloaded */
    public static boolean isUploadBlocked(Context context, int i, ArrayList<Conversion> pendingUploads,
                                          ArrayList<Conversion> queue) {
        Conversion upload = pendingUploads.get(i);
        for (Conversion entry : queue) {
            int status = entry.getStatus();
            if (!entry.getId().equals(upload.getId()) && entry.getUri() != null
                    && entry.getUri().equals(upload.getUri())
                    && (status == 2 || status == 3 || status == 7)) {
                return true;
            }
        }
        return false;
    }

    /* A "conversion failed" notification for the file, opening MainActivity when tapped */
    public static Notification createFailedNotification(Context context, String fileName, String message) {
        Intent intent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every such notification share one
        // PendingIntent, updated in place.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Auto-cancel removes the notification once it is tapped.
        return new NotificationCompat.Builder(context, "Conversions")
                .setSmallIcon(R.drawable.notify_failed)
                .setColor(context.getResources().getColor(R.color.red))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_logo))
                .setTicker(context.getString(R.string.conversion_failed_c))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
                        | Notification.DEFAULT_LIGHTS)
                .setContentTitle(context.getString(R.string.conversion_failed_c))
                .setContentText(fileName + " " + message)
                .setContentIntent(pendingIntent).setAutoCancel(true)
                .build();
    }
}
