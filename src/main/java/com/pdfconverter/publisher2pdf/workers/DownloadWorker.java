/*
 * WorkManager worker that runs DownloadService.processDownloads with the application context.
 */
package com.pdfconverter.publisher2pdf.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.conversion.jobs.DownloadService;

/* Downloads the converted files */
public class DownloadWorker extends Worker {

    public DownloadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        new DownloadService(getApplicationContext()).processDownloads();
        // Always reports success, so WorkManager never retries this work on its own.
        return Result.success();
    }
}
