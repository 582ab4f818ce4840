/*
 * Robolectric tests for the step after a conversion finishes. Each test puts a queue entry among
 * the pending downloads, either by hand or through upload and polling, and runs the download
 * through WorkManager work or DownloadService directly. It then checks the saved PDF, the entry's
 * status and output path, the pending-downloads list and the posted notification. The database,
 * server and app fields come from ConversionTestBase, and pendingDownload needs its entry already
 * in the queue, since it rewrites that stored entry.
 */
package app.conversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.pdfconverter.publisher2pdf.activities.MainActivity;
import com.pdfconverter.publisher2pdf.models.Conversion;

import app.conversion.jobs.DownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/* Download the converted file and notify the user */
public class DownloadJobTest extends ConversionTestBase {

    @Test
    public void pendingDownloadWaitsForPermissionThenSavesPdf() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Conversion conversion = pendingDownload(shareAndUpload("report.pub",
                "publisher document".getBytes(StandardCharsets.UTF_8)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // WRITE_EXTERNAL_STORAGE is not granted yet, so this run must leave the entry pending.
        runWork("download_worker");
        assertEquals(1, database.getPendingDownloads().size());

        // Robolectric shows no permission dialog, so the grant is set on the shadow application
        // and the activity's result callback is called by hand.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        runWork("download_worker");

        // The expected path is the public Downloads directory plus the name set by
        // pendingDownload, such as report_<id>.pdf.
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                conversion.getOutputName());
        // ConversionServer.pdf writes ISO-8859-1 bytes and wraps the text in PDF string
        // parentheses; 18 is the UTF-8 byte count of the content.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1)
                .contains("(report.pub: 18 bytes)"));
        Conversion done = database.getQueue().get(0);
        assertEquals(4, done.getStatus());
        assertEquals(pdf.getPath(), done.getOutputPath());
        assertTrue(database.getPendingDownloads().isEmpty());
        assertEquals("Conversion complete", title(notifications().getNotification(0)));
    }

    @Test
    public void failedConversionIsNotified() throws Exception {
        // The server stub marks an empty upload failed, so polling alone ends this conversion.
        shareAndUpload("empty.pub", new byte[0]);
        runWork("polling");

        assertEquals(5, database.getQueue().get(0).getStatus());
        Notification notification = notifications().getNotification(0);
        assertEquals("Conversion failed", title(notification));
        assertEquals("Conversions", notification.getChannelId());
        assertTrue(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("Conversions") != null);

        // a receiver before this one may cancel it by changing the result
        app.sendOrderedBroadcast(new Intent("com.pdfconverter.publisher2pdf.ACTION_SHOW_NOTIFICATION")
                        .putExtra("REQUEST_CODE", 3).putExtra("NOTIFICATION", notification),
                "com.pdfconverter.publisher2pdf.PRIVATE", null, null, Activity.RESULT_CANCELED, null, null);
        // The broadcast is delivered only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast was sent with RESULT_CANCELED as its initial result, and it must not add a
        // second notification.
        assertEquals(1, notifications().size());
    }

    @Test
    public void fileMissingOnServerFailsDownload() throws Exception {
        grantStorage();
        // The server holds no upload for this entry, so the download finds nothing.
        Conversion conversion = new Conversion("lost", "lost.pub", "file:///lost.pub");
        database.addToQueue(conversion);
        pendingDownload(conversion);
        // This is called on the test thread, not through WorkManager; idling runs anything it
        // posted to the main looper.
        new DownloadService(app).processDownloads();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(9, database.getQueue().get(0).getStatus());
        assertTrue(database.getPendingDownloads().isEmpty());
        assertEquals("Download failed", title(notifications().getNotification(0)));
    }

    /* Moves a converted entry on to the pending downloads, as convertFile does */
    private Conversion pendingDownload(Conversion conversion) {
        // The steps follow a finished conversion: it leaves the converting list and gets status 3
        // and the name report_ plus its id, all stored before the pending download is added.
        database.removeConverting(conversion);
        conversion.setStatus(3);
        conversion.setOutputName("report_" + conversion.getId() + ".pdf");
        database.updateQueueEntry(conversion);
        database.addPendingDownload(conversion);
        return conversion;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }
}
