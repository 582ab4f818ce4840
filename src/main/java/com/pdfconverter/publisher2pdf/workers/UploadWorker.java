/*
 * Runs as a WorkManager job that calls UploadService.processUploads with the application context,
 * blocking the worker thread until it finishes.
 */
package com.pdfconverter.publisher2pdf.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.conversion.jobs.UploadService;

/* Uploads the pending files and starts their conversion */
public class UploadWorker extends Worker {

    public UploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        new UploadService(getApplicationContext()).processUploads();
        // Success is returned whatever processUploads achieved, so a failed upload is never
        // retried through this result.
        return Result.success();
    }
}
