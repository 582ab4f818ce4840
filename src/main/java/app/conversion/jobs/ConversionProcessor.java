/*
 * Moves a running conversion out of the stored converting list, either into the pending-download
 * list or into a failed state, while keeping the stored queue, the running flag, analytics events
 * and UI broadcasts in step. Every instance method except setConversions takes an index into the
 * conversions list, which is read from storage once in the constructor or replaced through
 * setConversions, so callers must pass indices into that same list. On success convertFile
 * enqueues DownloadWorker work after storing the pending download that the work reads. Each
 * failure path stores status 5 and clears the running flag, and handleConversionStuck also cancels
 * all work tagged "polling".
 */
package app.conversion.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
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
import com.pdfconverter.publisher2pdf.job.OnePollJob;
import com.pdfconverter.publisher2pdf.models.Conversion;
import com.pdfconverter.publisher2pdf.models.AppPreferences;
import com.pdfconverter.publisher2pdf.models.ConversionUtils;
import com.pdfconverter.publisher2pdf.workers.DownloadWorker;

import app.conversion.transfer.FileTransfer;

import java.util.ArrayList;

/* Service that handles initiating the converting of a file */
public class ConversionProcessor {
    /**
     * Download work with no initial delay and the tag "downloader". Each build() gives a request
     * with a new id, so every convertFile call enqueues its own work.
     */
    private OneTimeWorkRequest.Builder downloadWorkRequest =
            new OneTimeWorkRequest.Builder(DownloadWorker.class)
                    .addTag("downloader");
    private Context context;
    private AppPreferences database;
    /**
     * Snapshot of the stored converting list, taken when the object is built. Every index passed
     * to the public methods points into this list, so a list passed to setConversions must be the
     * one the caller's indices refer to.
     */
    private ArrayList<Conversion> conversions;
    private FirebaseAnalytics analytics;
    private FirebaseCrashlytics crashlytics;

    /* Class constructor, sets some initial values */
    public ConversionProcessor(Context context) {
        this.context = context;
        database = new AppPreferences(context);
        conversions = database.getConvertingList();
        analytics = FirebaseAnalytics.getInstance(context);
        crashlytics = FirebaseCrashlytics.getInstance();
    }

    /* Mark a conversion as failed, create and broadcast a notification to inform the user */
    public void markConversionFailed(int i) {
        Intent intent = new Intent(context, MainActivity.class);
        // With request code 0 and an intent that carries no extras, this matches the PendingIntent
        // that DownloadService builds for download failures. Both notifications therefore share
        // one PendingIntent that opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification convertFailNotification = new NotificationCompat.Builder(context, "Conversions")
                .setSmallIcon(R.drawable.notify_failed)
                .setColor(context.getResources().getColor(R.color.red))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_logo))
                .setTicker(context.getString(R.string.conversion_failed_c))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
                        | Notification.DEFAULT_LIGHTS)
                .setContentTitle(context.getString(R.string.conversion_failed_c))
                .setContentText(conversions.get(i).getFileName() + " "
                        + context.getString(R.string.failed_to_convert))
                .setContentIntent(pendingIntent).setAutoCancel(true)
                .build();
        // The notification is broadcast before any stored state changes, and its REQUEST_CODE is
        // the index i into the converting list.
        broadcastFailedNotification(i, convertFailNotification);

        // Status 5 is the value that every failure path in this class stores. The entry leaves the
        // converting list, its queue entry is saved with the new status, and the running flag is
        // cleared, which processUploads and processDownloads also reset.
        conversions.get(i).setStatus(5);
        database.removeConverting(conversions.get(i));

        database.updateQueueEntry(conversions.get(i));
        database.setConversionRunning(false);

        // This failure produces two events: Output Fail with reason "Conversion", and
        // Server_Output Fail, the counterpart of the Server_Output Success event that convertFile
        // logs.
        analytics.logEvent("A_Conversions", ConversionUtils.createEventBundle("Output", "Fail",
                "Failure_reason", "Conversion"));

        analytics.logEvent("A_Conversions", ConversionUtils.createEventBundle("Server_Output", "Fail", null, null));

        if (database.isPaidUser()) {
            analytics.logEvent("A_Conversions_Paid", ConversionUtils.createEventBundle("Output", "Fail",
                    "Failure_reason", "Conversion"));
            analytics.logEvent("A_Conversions_Paid",
                    ConversionUtils.createEventBundle("Server_Output", "Fail", null, null));
        }
    }

    /* Initiating the requested conversion */
    public void convertFile(int i) {
        // Server_Output Success is logged on entry, before the permission and name checks. A call
        // that then fails records this event as well as a later Output Fail.
        analytics.logEvent("A_Conversions", ConversionUtils.createEventBundle("Server_Output", "Success", null, null));

        if (database.isPaidUser()) {
            analytics.logEvent("A_Conversions_Paid",
                    ConversionUtils.createEventBundle("Server_Output", "Success", null, null));
        }

        //Android 6.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //make sure storage permission is granted
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                String newName = conversions.get(i).getFileName();

                //if new file name contains dot, remove period and extension
                if (conversions.get(i).getFileName().contains(".")) {
                    // Only the text from the last dot onward is dropped. For example,
                    // "report.final.pub" becomes "report.final", a name with no dot is kept whole,
                    // and ".pub" becomes empty before the suffix is appended.
                    newName = conversions.get(i).getFileName().substring(0,
                            conversions.get(i).getFileName().lastIndexOf('.'));
                }

                //add to the new name the id and desired format
                newName += FileTransfer.getOutputSuffix(conversions.get(i));

                // A null result sends the call to the else branch below, which fails the
                // conversion with the reason "Storage not available".
                String displayName = ConversionUtils.resolveOutputName(newName, conversions.get(i), context);

                if (displayName != null) {
                    // The resolved name is used as both the display name and the output name, and
                    // status 3 is set before the queue entry is saved.
                    conversions.get(i).setDisplayName(displayName);
                    conversions.get(i).setOutputName(conversions.get(i).getDisplayName());
                    conversions.get(i).setStatus(3);

                    long endTime = System.currentTimeMillis();
                    // The start time comes from the stored queue entry, which processUploads
                    // stamps after a successful upload. Integer division gives whole seconds, so
                    // 125,900 ms is logged as 125. If the id is no longer in the queue, neither
                    // the time event nor the finish time is set.
                    Conversion convertedConv = ConversionUtils.findById(conversions.get(i).getId(), database.getQueue());

                    if(convertedConv != null){
                        Bundle convTime = new Bundle();
                        convTime.putLong("Conversion_time",
                                (endTime - convertedConv.getStartTime()) / 1000);
                        analytics.logEvent("A_Time_Frames", convTime);

                        conversions.get(i).setFinishTime(System.currentTimeMillis());
                    }

                    // The order matters. The queue entry is saved first, then the entry moves from
                    // converting to pending downloads, and only then is DownloadWorker enqueued.
                    // DownloadService reads the pending downloads and drops any whose id is
                    // missing from the queue.
                    database.updateQueueEntry(conversions.get(i));
                    database.removeConverting(conversions.get(i));
                    database.addPendingDownload(conversions.get(i));

                    crashlytics.log("PollService converted file:" +
                            conversions.get(i).getFileName());

                    // Only receivers that hold the PRIVATE permission get this refresh broadcast.
                    context.sendBroadcast(
                            new Intent("com.pdfconverter.publisher2pdf.ACTION_REFRESH_UI"),
                            "com.pdfconverter.publisher2pdf.PRIVATE");

                    // Schedule the download of the converted file
                    WorkManager.getInstance().enqueue(downloadWorkRequest.build());
                } else {
                    //Show permission denied toast
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        // A Toast needs a thread with a Looper, so it is posted to the main
                        // looper. This lets convertFile run from a worker thread.
                        public void run() {
                            Toast.makeText(context, context.getString(R.string.permission_denied),
                                    Toast.LENGTH_LONG).show();
                        }
                    });

                    broadcastFailedNotification(i,
                            ConversionUtils.createFailedNotification(context, conversions.get(i).getFileName(),
                                    context.getString(R.string.failed_to_convert)));
                    // These are the same state steps as in markConversionFailed, but the
                    // notification comes from ConversionUtils.createFailedNotification and not
                    // from a builder in this class.
                    conversions.get(i).setStatus(5);
                    database.removeConverting(conversions.get(i));

                    database.updateQueueEntry(conversions.get(i));
                    database.setConversionRunning(false);

                    analytics.logEvent("A_Conversions", ConversionUtils.createEventBundle("Output", "Fail",
                            "Failure_reason", "Storage not available"));

                    if (database.isPaidUser()) {
                        analytics.logEvent("A_Conversions_Paid", ConversionUtils.createEventBundle("Output", "Fail",
                                "Failure_reason", "Storage not available"));
                    }
                }
            } else {
                // This branch runs only on Android 6.0 and later when WRITE_EXTERNAL_STORAGE is
                // not granted. No name is resolved, and the failure is logged with the reason
                // "Storage permission".
                new Handler(context.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.permission_denied),
                                Toast.LENGTH_LONG).show();
                    }
                });

                broadcastFailedNotification(i, ConversionUtils.createFailedNotification(context, conversions.get(i).getFileName(),
                        context.getString(R.string.failed_to_convert)));
                conversions.get(i).setStatus(5);

                database.removeConverting(conversions.get(i));

                database.updateQueueEntry(conversions.get(i));
                database.setConversionRunning(false);

                analytics.logEvent("A_Conversions", ConversionUtils.createEventBundle("Output", "Fail",
                        "Failure_reason", "Storage permission"));

                if (database.isPaidUser()) {
                    analytics.logEvent("A_Conversions_Paid", ConversionUtils.createEventBundle("Output", "Fail",
                            "Failure_reason", "Storage permission"));
                }
            }
        } else {
            // Before Android 6.0, permissions are granted at install time, so this branch repeats
            // the granted path without checking.
            String newName = conversions.get(i).getFileName();

            //if new file name contains dot, remove period and extension
            if (conversions.get(i).getFileName().contains(".")) {
                newName = conversions.get(i).getFileName().substring(0,
                        conversions.get(i).getFileName().lastIndexOf('.'));
            }

            //add to the new name the id and desired format
            newName += FileTransfer.getOutputSuffix(conversions.get(i));

            String displayName = ConversionUtils.resolveOutputName(newName, conversions.get(i), context);

            if (displayName != null) {
                conversions.get(i).setDisplayName(displayName);

                conversions.get(i).setOutputName(conversions.get(i).getDisplayName());
                conversions.get(i).setStatus(3);

                long endTime = System.currentTimeMillis();
                Conversion convertedConv = ConversionUtils.findById(conversions.get(i).getId(),
                        database.getQueue());

                if(convertedConv != null){
                    Bundle convTime = new Bundle();
                    convTime.putLong("Conversion_time",
                            (endTime - convertedConv.getStartTime()) / 1000);
                    analytics.logEvent("A_Time_Frames", convTime);

                    conversions.get(i).setFinishTime(System.currentTimeMillis());
                }

                database.updateQueueEntry(conversions.get(i));
                database.removeConverting(conversions.get(i));
                // The pending download is stored before the work is enqueued below, so the
                // DownloadWorker run finds it.
                database.addPendingDownload(conversions.get(i));

                crashlytics.log("PollService converted file:" +
                        conversions.get(i).getFileName());

                context.sendBroadcast(
                        new Intent("com.pdfconverter.publisher2pdf.ACTION_REFRESH_UI"),
                        "com.pdfconverter.publisher2pdf.PRIVATE");

                WorkManager.getInstance().enqueue(downloadWorkRequest.build());
            } else {
                //Show permission denied toast
                new Handler(context.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.permission_denied),
                                Toast.LENGTH_LONG).show();
                    }
                });
                broadcastFailedNotification(i,
                        ConversionUtils.createFailedNotification(context, conversions.get(i).getFileName(),
                                context.getString(R.string.failed_to_convert)));
                conversions.get(i).setStatus(5);
                database.removeConverting(conversions.get(i));

                database.updateQueueEntry(conversions.get(i));
                database.setConversionRunning(false);

                analytics.logEvent("A_Conversions", ConversionUtils.createEventBundle("Output", "Fail",
                        "Failure_reason", "Storage not available"));
                if (database.isPaidUser()) {
                    analytics.logEvent("A_Conversions_Paid", ConversionUtils.createEventBundle("Output", "Fail",
                            "Failure_reason", "Storage not available"));
                }
            }
        }
    }

    /* If a conversion did not finish in a timely manner, no need to keep on polling so do clean up
    *  and fail the current conversion */
    public void handleConversionStuck(int index){
        // The conversion is failed here without waiting for the server. After the notification and
        // state reset below, polling is stopped.
        broadcastFailedNotification(index, ConversionUtils.createFailedNotification(context, conversions.get(index).getFileName(),
                context.getString(R.string.failed_to_convert)));

        conversions.get(index).setStatus(5);
        database.removeConverting(conversions.get(index));

        database.updateQueueEntry(conversions.get(index));
        // All PollingWorker requests that processUploads enqueues carry the "polling" tag, so this
        // cancels polling for every conversion, not just the one at index.
        database.setConversionRunning(false);

        //stop any scheduled polling
        WorkManager.getInstance().cancelAllWorkByTag("polling");

        analytics.logEvent("A_Conversions", ConversionUtils.createEventBundle("Output", "Fail",
                "Failure_reason", "Conversion stuck"));

        // Only this method logs the Users Paying or Free event, so that event counts stuck
        // conversions only.
        if(database.isPaidUser()){
            analytics.logEvent("A_Conversions",
                    ConversionUtils.createEventBundle("Users", "Paying", null, null));
            analytics.logEvent("A_Conversions_Paid", ConversionUtils.createEventBundle("Output", "Fail",
                    "Failure_reason", "Conversion stuck"));
        }else{
            analytics.logEvent("A_Conversions",
                    ConversionUtils.createEventBundle("Users", "Free", null, null));
        }
    }

    /**
     * The method returns true when the entry's id is absent from the stored queue, or when any
     * queue entry with that id has status 7. For example, an id stored with status 2 gives false,
     * and an id no longer in the queue gives true. The loop does not stop at the first match, so
     * one status-7 duplicate is enough.
     */
    public boolean canStartConversion(int index){
        // when creating a download, check that the conversion isn't already completed/downloaded
        ArrayList<Conversion> conversionsCheck = database.getQueue();
        boolean exists = false;
        boolean convertedAndReady = false;

        for (int j = 0; j < conversionsCheck.size(); j++) {
            if (conversions.get(index).getId().equals(conversionsCheck.get(j).getId())) {
                if(conversionsCheck.get(j).getStatus() == 7){
                    exists = true;
                    convertedAndReady = true;
                }else{
                    exists = true;
                }
            }
        }

        // A true result also removes the entry from the stored converting list, so calling this
        // check changes state.
        if (!exists || convertedAndReady) {
            database.removeConverting(conversions.get(index));
            return true;
        }else{
            return false;
        }
    }

    /**
     * The ordered broadcast goes only to receivers holding PRIVATE and starts with result code
     * RESULT_OK, with no final result receiver. The "failed" intent_status separates it from the
     * success notifications that DownloadService sends.
     */
    private void broadcastFailedNotification(int i, Notification notification) {
        Intent intent = new Intent("com.pdfconverter.publisher2pdf.ACTION_SHOW_NOTIFICATION");
        intent.putExtra("REQUEST_CODE", i);
        intent.putExtra("NOTIFICATION", notification);
        intent.putExtra("intent_status", "failed");
        context.sendOrderedBroadcast(intent, "com.pdfconverter.publisher2pdf.PRIVATE", null, null,
                Activity.RESULT_OK, null, null);
    }

    /* Creates and schedules a new OnePollJob id 1 */
    public static void scheduleOnePoll(Context context){
        // Job id 1 is fixed, so scheduling again replaces any pending OnePollJob instead of adding
        // a second one. The job has no network requirement and runs between 0.5 s and 1 s after
        // scheduling. Persisting the job across reboots requires the app to hold
        // RECEIVE_BOOT_COMPLETED. If getSystemService returns null, nothing is scheduled.
        JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        //build job info
        JobInfo job = new JobInfo.Builder(1,
                new ComponentName(context, OnePollJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .setMinimumLatency(500)
                .setOverrideDeadline(1000)
                .setPersisted(true)
                .build();

        if (jobScheduler != null){
            jobScheduler.schedule(job);
        }
    }

    /**
     * This replaces the list that the index-taking methods address. Storage is not changed.
     */
    public void setConversions(ArrayList<Conversion> conversions){
        this.conversions = conversions;
    }
}
