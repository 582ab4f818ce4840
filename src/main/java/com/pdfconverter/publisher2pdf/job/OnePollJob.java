/*
 * JobService wrapper that runs PollingWorker.pollOnce on a new thread and reports the job finished
 * without asking for a reschedule.
 */
package com.pdfconverter.publisher2pdf.job;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.pdfconverter.publisher2pdf.workers.PollingWorker;

/* Runs one poll pass off the main thread, scheduled by ConversionProcessor.scheduleOnePoll */
public class OnePollJob extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        new Thread(new Runnable() {
            public void run() {
                PollingWorker.pollOnce(getApplicationContext());
                jobFinished(params, false);
            }
        }).start();
        // Returning true keeps the job open until the thread calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a job stopped by the system is not rescheduled.
        return false;
    }
}
