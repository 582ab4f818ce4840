package app.conversion.jobs;

import android.content.Context;
import android.content.Intent;

import androidx.work.BackoffPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pdfconverter.publisher2pdf.models.Conversion;
import com.pdfconverter.publisher2pdf.models.AppPreferences;
import com.pdfconverter.publisher2pdf.models.ConversionUtils;
import com.pdfconverter.publisher2pdf.models.ProgressTracker;
import com.pdfconverter.publisher2pdf.workers.PollingWorker;
import com.pdfconverter.publisher2pdf.workers.UploadWorker;

import app.conversion.transfer.FileTransfer;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/* Service that handles uploading files and starting their conversion */
public class UploadService {

    private Context context;
    private AppPreferences database;
    private FileTransfer fileTransfer;
    private ArrayList<Conversion> pendingUploads;
    private ArrayList<Conversion> convertingList;
    /**
     * This is loaded once in the constructor and is not reloaded by processUploads, unlike the
     * other lists.
     */
    private ArrayList<Conversion> queue;
    private FirebaseAnalytics analytics;

    /* Class constructor, sets some initial values */
    public UploadService(Context context) {
        this.context = context;
        database = new AppPreferences(context);
        queue = database.getQueue();
        fileTransfer = new FileTransfer(context);
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public static void enqueueUploadWork(){
        // Schedule the upload work
        OneTimeWorkRequest upload =
                new OneTimeWorkRequest.Builder(UploadWorker.class)
                        .setInitialDelay(500, TimeUnit.MILLISECONDS)
                        .addTag("upload_worker")
                        .build();
        WorkManager.getInstance().enqueue(upload);
    }

    /* Check for need for uploads, upload files and initiate conversion for any found files */
    public void processUploads(){
        // Preferences and lists are rebuilt on every call, so repeated runs see the current
        // pending uploads.
        database = new AppPreferences(context);
        fileTransfer = new FileTransfer(context);
        convertingList = database.getConvertingList();
        pendingUploads = database.getPendingUploads();

        // Nothing to upload, exit service
        if (pendingUploads.size() == 0){
            return;
        }

        for (int i = 0; i < pendingUploads.size(); i++) {
            //if url equals any input url in queue db, then hold off on upload until it's completed
            if(ConversionUtils.isUploadBlocked(context, i, pendingUploads, queue)){
                // A blocked entry stays pending for a later run.
                continue;
            }

            //update progress UI
            ProgressTracker.getInstance(context).setUploadProgress(0);

            String confUrl = database.getConfigUrl();
            // An entry with no Uri is not sent and takes the failure branch below
            boolean uploaded = pendingUploads.get(i).getUri() != null
                    && fileTransfer.upload(pendingUploads.get(i), confUrl);

            //set success status in storage
            if (uploaded) {
                // Status 2 and this start time are saved to the queue, and the conversion time
                // logged when the conversion finishes is measured from them.
                pendingUploads.get(i).setStatus(2);
                pendingUploads.get(i).setStartTime(System.currentTimeMillis());

                //update status in queue table
                database.updateQueueEntry(pendingUploads.get(i));

                //store id during conversion in database tables in case the service is killed
                // prematurely
                if (!ConversionUtils.containsConversion(convertingList, pendingUploads.get(i))) {
                    // The check keeps one id from being added to the converting list twice.
                    database.addConverting(pendingUploads.get(i));
                }

                database.removePendingUpload(pendingUploads.get(i));

                Intent startIntent = new Intent("com.pdfconverter.publisher2pdf.ACTION_REFRESH_UI");
                startIntent.putExtra("intent_status", "conversion_start");
                context.sendBroadcast(startIntent, "com.pdfconverter.publisher2pdf.PRIVATE");

                //slow conversion
                if (!database.hasFastConversions() && !database.hasPriorityConversions()) {
                    //Inform the user that there is a slow conversion ongoing
                    Intent slowIntent = new Intent("com.pdfconverter.publisher2pdf.ACTION_REFRESH_UI");
                    slowIntent.putExtra("intent_status", "slow_conversion_start");
                    // This is sent only when there are neither fast nor priority conversions,
                    // right after the general start broadcast.
                    context.sendBroadcast(slowIntent, "com.pdfconverter.publisher2pdf.PRIVATE");
                }
            } else {
                //failure of URL post
                pendingUploads.get(i).setStatus(8);

                //update status in queue table
                database.updateQueueEntry(pendingUploads.get(i));
                //failed to upload, not going to do anything more with this convId, remove

                database.removePendingUpload(pendingUploads.get(i));

                // After a failed upload the entry is saved with status 8 and removed from pending
                // uploads, so it is not retried.
                Intent intent = new Intent("com.pdfconverter.publisher2pdf.ACTION_REFRESH_UI");
                intent.putExtra("intent_status", "failed");
                context.sendBroadcast(intent, "com.pdfconverter.publisher2pdf.PRIVATE");

                //reset conversion state
                database.setConversionRunning(false);

                //Log failure type for analysis
                if(pendingUploads.get(i).getUri() == null){
                    analytics.logEvent("A_Conversions", ConversionUtils.createEventBundle("Output", "Fail",
                            "Failure_reason", "URI null"));

                    if(database.isPaidUser()){
                        analytics.logEvent("A_Conversions_Paid", ConversionUtils.createEventBundle("Output", "Fail",
                                "Failure_reason", "URI null"));
                    }
                }
            }
        }

        //Launch polling service if it's off
        if(!database.isPollingActive()) {
            // Polling starts only when it is not already active, even if every upload in this run
            // failed or was skipped.
            OneTimeWorkRequest conversionCheck;
            //determine polling delay interval; slow conversion checks only start after an hour
            if (!database.hasFastConversions() && !database.hasPriorityConversions()) {
                // For slow conversions the first check comes after 60 × 60000 = 3,600,000 ms, one
                // hour. Linear backoff then waits 15 s, 30 s, 45 s on successive retries.
                conversionCheck =
                        new OneTimeWorkRequest.Builder(PollingWorker.class)
                                .setInitialDelay(60 * 60000L, TimeUnit.MILLISECONDS)
                                .setBackoffCriteria(BackoffPolicy.LINEAR, 15000, TimeUnit.MILLISECONDS)
                                .addTag("polling")
                                .build();

                // Schedule this work to check if a conversion is just about finished
                WorkManager.getInstance().enqueue(conversionCheck);
            } else {
                // For fast or priority conversions the first check comes after 7 s, with retries
                // at 10 s, 20 s, 30 s. WorkManager raises any backoff below 10 s to 10 s. The
                // "polling" tag is what handleConversionStuck cancels.
                conversionCheck =
                        new OneTimeWorkRequest.Builder(PollingWorker.class)
                                .setInitialDelay(7000, TimeUnit.MILLISECONDS)
                                .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
                                .addTag("polling")
                                .build();

                // Schedule this work
                WorkManager.getInstance().enqueue(conversionCheck);
            }
        }
    }
}
