/*
 * Checks each entry in the stored converting list against the server. A finished entry moves to
 * status 7 and its file conversion may start, a failed one is marked failed, and one past the time
 * limit is handled as stuck. Any remaining entry keeps polling going. doWork and OnePollJob share
 * pollOnce; the active flag is set at the start of each pass and cleared only when nothing is left
 * converting.
 */
package com.pdfconverter.publisher2pdf.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pdfconverter.publisher2pdf.models.AppPreferences;
import com.pdfconverter.publisher2pdf.models.Conversion;

import app.conversion.jobs.ConversionProcessor;
import app.conversion.transfer.FileTransfer;

import java.util.ArrayList;

/* Asks the server about the conversions, again with backoff while any is still converting */
public class PollingWorker extends Worker {

    /* A conversion still running this long after its upload is taken as stuck */
    public static final long CONVERSION_TIME_LIMIT_MS = 2 * 60 * 60 * 1000L;

    public PollingWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // retry asks WorkManager to run the work again after its backoff delay, while success ends
        // polling.
        return pollOnce(getApplicationContext()) ? Result.retry() : Result.success();
    }

    /* One poll pass over the converting list; true while any conversion is still converting,
     * otherwise polling is marked inactive */
    public static boolean pollOnce(Context context) {
        AppPreferences database = new AppPreferences(context);
        database.setPollingActive(true);
        ArrayList<Conversion> conversions = database.getConvertingList();
        ConversionProcessor processor = new ConversionProcessor(context);
        // The processor gets this same list, so index i names the same entry in both.
        processor.setConversions(conversions);
        FileTransfer fileTransfer = new FileTransfer(context);
        boolean converting = false;

        for (int i = 0; i < conversions.size(); i++) {
            // A null state, from a failed request, is treated like "converting" and goes on to the
            // time check.
            String state = fileTransfer.getState(conversions.get(i));
            if ("done".equals(state)) {
                // converted and ready
                conversions.get(i).setStatus(7);
                database.updateQueueEntry(conversions.get(i));
                // convertFile runs only when canStartConversion allows it for index i.
                if (processor.canStartConversion(i)) {
                    processor.convertFile(i);
                }
            } else if ("failed".equals(state)) {
                processor.markConversionFailed(i);
            } else if (System.currentTimeMillis() - conversions.get(i).getStartTime()
                    > CONVERSION_TIME_LIMIT_MS) {
                // With the 7,200,000 ms limit, an entry started 7,200,001 ms ago counts as stuck;
                // a startTime of 0, never set, is always past the limit.
                processor.handleConversionStuck(i);
            } else {
                converting = true;
            }
        }

        // An empty converting list leaves converting false, so polling is marked inactive and
        // doWork succeeds.
        if (!converting) {
            database.setPollingActive(false);
        }
        return converting;
    }
}
