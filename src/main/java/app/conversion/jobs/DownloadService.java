/*
 * Downloads the output of each conversion in the pending-download list read at construction,
 * records the result in the stored queue and broadcasts a success or failure notification along
 * with analytics events. processDownloads drives the work. For each entry it broadcasts zero
 * progress and skips the entry if storage permission is denied, leaving it pending. It drops
 * entries whose id has left the queue, and otherwise downloads through FileTransfer. It calls
 * updateDownloadStatus before the notification methods, because that call sets lastIndex, the
 * queue position they send as REQUEST_CODE. enqueueDownloadWork schedules DownloadWorker on its
 * own.
 */
package app.conversion.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pdfconverter.publisher2pdf.R;
import com.pdfconverter.publisher2pdf.activities.MainActivity;
import com.pdfconverter.publisher2pdf.models.Conversion;
import com.pdfconverter.publisher2pdf.models.AppPreferences;
import com.pdfconverter.publisher2pdf.models.ConversionUtils;
import com.pdfconverter.publisher2pdf.models.ProgressTracker;
import com.pdfconverter.publisher2pdf.workers.DownloadWorker;

import app.conversion.transfer.FileTransfer;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/* Service that handles the downloading of successfully converted files */
public class DownloadService {
    /**
     * This is the position in the queue of the entry last updated by updateDownloadStatus, and it
     * starts at 0. Both notification methods send it as REQUEST_CODE, while their text reads the
     * pending entry at i.
     */
    private int lastIndex;
    private Context context;
    /**
     * The pending list is read only in the constructor, so downloads added to storage later are
     * handled by a new instance.
     */
    private ArrayList<Conversion> pendingDownloads;
    /**
     * The queue, read again in processDownloads before each download. updateDownloadStatus edits
     * and saves these objects.
     */
    private ArrayList<Conversion> queue;
    private AppPreferences database;
    private FileTransfer fileTransfer;
    private FirebaseAnalytics analytics;
    private FirebaseCrashlytics crashlytics;

    /* Class constructor, sets some initial values */
    public DownloadService(Context context){
        this.context = context;
        database = new AppPreferences(context);
        pendingDownloads = database.getPendingDownloads();
        queue = database.getQueue();
        fileTransfer = new FileTransfer(context);
        analytics = FirebaseAnalytics.getInstance(context);
        crashlytics = FirebaseCrashlytics.getInstance();
    }

    /* Create download complete notification if file was successfully converted and downloaded */
    private void showSuccessNotification(int i){
        //launch app on notification click
        Intent intent = new Intent(context, MainActivity.class);
        // Extras are not part of a PendingIntent's identity, so success notifications use request
        // code 1: the failure ones use 0, and FLAG_UPDATE_CURRENT would replace these extras.
        intent.putExtra("SUCCESSFUL_NOTIFICATION", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "Conversions")
                        .setSmallIcon(R.drawable.done_icon)
                        .setColor(context.getResources().getColor(R.color.light_green))
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.app_logo))
                        .setTicker(context.getString(R.string.conversion_complete))
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
                                | Notification.DEFAULT_LIGHTS)
                        .setContentTitle(context.getString(R.string.conversion_complete))
                        .setContentText(pendingDownloads.get(i).getFileName() + " " +
                                context.getString(R.string.is_ready))
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);

        // The broadcast uses lastIndex, the queue position set by the updateDownloadStatus call
        // that processDownloads makes just before this method.
        crashlytics.log("DownloadFileService send notification for successful " +
                "download, filename" + pendingDownloads.get(i).getFileName());

        broadcastNotification(lastIndex, builder.build());
    }

    /* Does the downloading of the finished file and update some download/conversion information
    *  upon completion */
    public void processDownloads(){
        // With nothing pending, the running flag is left as it is, because the reset at the end of
        // the loop never runs.
        if (pendingDownloads.size() == 0) {
            return;
        }

        for (int i = 0; i < pendingDownloads.size(); i++) {
            // The progress value is always 0 here and is sent as the string "0", together with the
            // job id, so receivers see each download start from zero.
            int percentDownload = 0;

            ProgressTracker.getInstance(context).setDownloadProgress(percentDownload);
            Intent intent = new Intent("com.pdfconverter.publisher2pdf.ACTION_DOWNLOAD_PROGRESS");
            intent.putExtra("progress_status_download", percentDownload + "");
            intent.putExtra("progress_job_id", pendingDownloads.get(i).getId());
            context.sendBroadcast(intent, "com.pdfconverter.publisher2pdf.PRIVATE");

            //Android 6.0+: shows toast if user denies storage permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ContextCompat.checkSelfPermission(context, Manifest.
                        permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                // With permission denied, only a toast is shown. The entry stays in the in-memory
                // and stored pending lists, so a later processDownloads call can try it again.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.permission_denied_download),
                                Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                //get the download id's of already stored files
                queue = database.getQueue();

                //check if download already exists by comparing ids, don't save if it already exists
                boolean exists = false;
                // Setting j to queue.size() ends the scan at the first matching id.
                for (int j = 0; j < queue.size(); j++) {
                    if (pendingDownloads.get(i).getId().equals(queue.get(j).getId())) {
                        exists = true;
                        j = queue.size();
                    }
                }

                // A pending entry whose id is no longer in the queue is removed without a
                // download, a notification or an analytics event.
                if(!exists){
                    database.removePendingDownload(pendingDownloads.get(i));
                } else {
                    crashlytics.log("DownloadFileService starting download, filename:" + pendingDownloads.get(i).getFileName());
                    // The boolean result chooses both the stored status and which notification and
                    // analytics event follow.
                    boolean downloadStatus = fileTransfer.download(pendingDownloads.get(i));
                    crashlytics.log("DownloadFileService download of: " + pendingDownloads.get(i).getFileName() +
                            " | status: " + downloadStatus);

                    //Update status in queue table
                    updateDownloadStatus(downloadStatus, i);

                    //Create download complete notification on successful download
                    if(downloadStatus){
                        // This relies on updateDownloadStatus having just set lastIndex. The
                        // exists check above ran on the same freshly read queue, so a match was
                        // found and lastIndex is current.
                        showSuccessNotification(i);
                        analytics.logEvent("A_Conversions", ConversionUtils.createEventBundle("Output", "Success", null, null));
                        if(database.isPaidUser()){
                            analytics.logEvent("A_Conversions_Paid",
                                    ConversionUtils.createEventBundle("Output", "Success", null, null));
                        }
                    }else{
                        showFailureNotification(i);
                        analytics.logEvent("A_Conversions", ConversionUtils.createEventBundle("Output", "Fail",
                                "Failure_reason", "Download"));
                        if(database.isPaidUser()){
                            analytics.logEvent("A_Conversions_Paid", ConversionUtils.createEventBundle("Output", "Fail",
                                    "Failure_reason", "Download"));
                        }
                    }
                }
            }

            // The running flag is cleared after every entry, including entries skipped for
            // permission and entries dropped from the queue.
            database.setConversionRunning(false);
        }
    }

    /**
     * This is the same failure broadcast as ConversionProcessor sends: an ordered broadcast to
     * PRIVATE holders with intent_status "failed". Here i is a queue position.
     */
    private void broadcastFailedNotification(int i, Notification notification) {
        Intent intent = new Intent("com.pdfconverter.publisher2pdf.ACTION_SHOW_NOTIFICATION");
        intent.putExtra("REQUEST_CODE", i);
        intent.putExtra("NOTIFICATION", notification);
        intent.putExtra("intent_status", "failed");
        context.sendOrderedBroadcast(intent, "com.pdfconverter.publisher2pdf.PRIVATE", null, null,
                Activity.RESULT_OK, null, null);
    }

    /**
     * Each call builds a new request with a new id, so repeated calls enqueue separate runs. The
     * tag "download_worker" differs from the "downloader" tag ConversionProcessor uses, so
     * cancelling by one tag leaves the other work in place.
     */
    public void enqueueDownloadWork() {
        OneTimeWorkRequest downloadWorker =
                new OneTimeWorkRequest.Builder(DownloadWorker.class)
                        .setInitialDelay(500, TimeUnit.MILLISECONDS)
                        .addTag("download_worker")
                        .build();

        // Schedule the download work
        WorkManager.getInstance().enqueue(downloadWorker);
    }

    /**
     * The method edits the matching object in the queue field, which processDownloads has just
     * reread, and saves it.
     */
    private void updateDownloadStatus(boolean downloadStatus, int i) {
        //update status and store in queue table
        for (int j = 0; j < queue.size(); j++) {
            if (queue.get(j).getId().equals(pendingDownloads.get(i)
                    .getId())) {
                //only mark completed if download was successful AND download not stopped
                if(downloadStatus &&
                        !ProgressTracker.getInstance(context).isDownloadStopped()){
                    queue.get(j).setStatus(4);
                    queue.get(j).setOutputPath(pendingDownloads.get(i).getOutputPath());
                    queue.get(j).setFinishTime(pendingDownloads.get(i).getFinishTime());
                    queue.get(j).setUri(pendingDownloads.get(i).getUri());
                }else{
                    queue.get(j).setStatus(9);
                }

                database.updateQueueEntry(queue.get(j));
                // Only the first queue entry with the id is updated, and its position becomes
                // lastIndex for the notification that follows.
                lastIndex = j;
                break;
            }
        }

        // The pending entry is removed from storage whether or not a queue match was found, so
        // each download is attempted once per pending entry.
        database.removePendingDownload(pendingDownloads.get(i));
    }

    /* Create download failed notification if file failed to download */
    private void showFailureNotification(int i){
        //launch app on notification click
        Intent fIntent = new Intent(context, MainActivity.class);
        // Request code 0 and an intent with no extras match the PendingIntent ConversionProcessor
        // uses for failed conversions, so both failure notifications share it.
        PendingIntent fPendingIntent = PendingIntent.getActivity(context, 0, fIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification fileFailNotification =
                new NotificationCompat.Builder(context, "Conversions")
                        .setSmallIcon(R.drawable.notify_failed)
                        .setColor(context.getResources().getColor(R.color.red))
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.app_logo))
                        .setTicker(context.getString(R.string.download_failed_c))
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
                                | Notification.DEFAULT_LIGHTS)
                        .setContentTitle(context.getString(R.string.download_failed_c))
                        .setContentText(pendingDownloads.get(i).getFileName() + " " +
                                context.getString(R.string.failed_to_download))
                        .setContentIntent(fPendingIntent).setAutoCancel(true).build();

        crashlytics.log("DownloadFileService send notification for failed " +
                "download, filename" + pendingDownloads.get(i).getFileName());

        broadcastFailedNotification(lastIndex, fileFailNotification);
    }

    /**
     * Unlike broadcastFailedNotification, this puts no intent_status extra on the intent. That
     * absence is what distinguishes success notifications on the receiving side.
     */
    private void broadcastNotification(int i, Notification notification) {
        Intent intent = new Intent("com.pdfconverter.publisher2pdf.ACTION_SHOW_NOTIFICATION");
        intent.putExtra("REQUEST_CODE", i);
        intent.putExtra("NOTIFICATION", notification);
        context.sendOrderedBroadcast(intent, "com.pdfconverter.publisher2pdf.PRIVATE", null, null,
                Activity.RESULT_OK, null, null);
    }
}
