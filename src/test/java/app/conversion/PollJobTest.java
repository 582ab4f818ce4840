/*
 * Robolectric tests for PollingWorker, the work tagged polling. It asks the server about entries
 * in the converting list and either hands finished ones on to download, fails them, or asks
 * WorkManager to retry. Entries are made either by a real upload to the server stub or by
 * converting(), which fakes one the server never saw. The worker runs through runWork, pollOnce, a
 * TestWorkerBuilder, or the OnePollJob that MainActivity schedules.
 */
package app.conversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;

import com.pdfconverter.publisher2pdf.activities.MainActivity;
import com.pdfconverter.publisher2pdf.job.OnePollJob;
import com.pdfconverter.publisher2pdf.models.Conversion;
import com.pdfconverter.publisher2pdf.workers.PollingWorker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/* Poll the server and hand the finished conversions on */
public class PollJobTest extends ConversionTestBase {

    /**
     * This content is not empty, so the server stub converts it instead of failing it.
     */
    private static final byte[] CONTENT = "publisher document".getBytes(StandardCharsets.UTF_8);

    @Test
    public void convertedFileIsHandedToDownload() throws Exception {
        grantStorage();
        Conversion conversion = shareAndUpload("report.pub", CONTENT);
        runWork("polling");

        // One successful poll must empty the converting list, name the output and enqueue work
        // tagged downloader.
        assertEquals(WorkInfo.State.SUCCEEDED, workWithTag("polling").get(0).getState());
        assertTrue(database.getConvertingList().isEmpty());
        assertEquals("report_" + conversion.getId() + ".pdf", database.getQueue().get(0).getOutputName());
        assertEquals(1, workWithTag("downloader").size());
    }

    @Test
    public void conversionsFinishedInOnePassAreAllDownloaded() throws Exception {
        grantStorage();
        shareAndUpload("report.pub", CONTENT);
        shareAndUpload("letter.pub", CONTENT);
        // pollOnce is called directly, and both entries must reach status 4 in that single pass
        // with nothing left pending.
        PollingWorker.pollOnce(app);

        assertEquals(4, database.getQueue().get(0).getStatus());
        assertEquals(4, database.getQueue().get(1).getStatus());
        assertTrue(database.getPendingDownloads().isEmpty());
    }

    @Test
    public void storageNotMountedFailsConversion() throws Exception {
        grantStorage();
        // Storage is removed after the grant; the entry must fail with status 5 and never become a
        // pending download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shareAndUpload("report.pub", CONTENT);
        runWork("polling");

        assertEquals(5, database.getQueue().get(0).getStatus());
        assertTrue(database.getConvertingList().isEmpty());
        assertTrue(database.getPendingDownloads().isEmpty());
    }

    @Test
    public void conversionPastTheLimitIsStuck() throws Exception {
        // The start time lies 1000 ms past the limit, so the elapsed time is
        // CONVERSION_TIME_LIMIT_MS + 1000, just over the limit.
        converting(System.currentTimeMillis() - PollingWorker.CONVERSION_TIME_LIMIT_MS - 1000);
        // This request is enqueued with a one-hour delay, so it cannot run during the test, and
        // only the worker's cancelling can change its state.
        OneTimeWorkRequest polling = new OneTimeWorkRequest.Builder(PollingWorker.class)
                .setInitialDelay(1, TimeUnit.HOURS).addTag("polling").build();
        WorkManager.getInstance(app).enqueue(polling).getResult().get();

        // The worker runs directly, outside WorkManager; giving up on the stuck entry must also
        // cancel the pending polling request.
        assertEquals(ListenableWorker.Result.success(), pollingWorker().doWork());
        assertEquals(5, database.getQueue().get(0).getStatus());
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfoById(polling.getId()).get().getState());
    }

    @Test
    public void conversionNotYetFinishedMakesPollingRetry() throws Exception {
        // The entry is inside the time limit but unknown to the server, so the worker must retry
        // and keep polling active with status unchanged.
        converting(System.currentTimeMillis());

        assertEquals(ListenableWorker.Result.retry(), pollingWorker().doWork());
        assertEquals(2, database.getQueue().get(0).getStatus());
        assertTrue(database.isPollingActive());
    }

    @Test
    public void openingTheAppWhileConvertingRunsOnePoll() throws Exception {
        Conversion conversion = shareAndUpload("empty.pub", new byte[0]);
        Robolectric.buildActivity(MainActivity.class).setup();

        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // MainActivity must have scheduled job 1 for OnePollJob when opened during a conversion.
        JobInfo job = scheduler.getPendingJob(1);
        assertEquals(OnePollJob.class.getName(), job.getService().getClassName());
        OnePollJob service = Robolectric.setupService(OnePollJob.class);
        // JobParameters has no public constructor, so it is built by reflection.
        service.onStartJob(ReflectionHelpers.callConstructor(JobParameters.class));
        // This waits up to 500 × 10 ms = 5 s for the job to report finished, since that can happen
        // on another thread.
        for (int i = 0; i < 500 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(5, database.getQueue().get(0).getStatus());
        assertEquals(conversion.getId(), database.getQueue().get(0).getId());
        assertTrue(database.getConvertingList().isEmpty());
    }

    /* A queue entry converting since the given time, which the server doesn't know */
    private void converting(long startTime) {
        // This entry is never uploaded, so the server stub has no state for it.
        Conversion conversion = new Conversion("lost", "lost.pub", "file:///lost.pub");
        conversion.setStatus(2);
        conversion.setStartTime(startTime);
        database.addToQueue(conversion);
        database.addConverting(conversion);
    }

    private PollingWorker pollingWorker() {
        // This builds the worker with its own single-thread executor, so doWork runs synchronously
        // on the test thread.
        return TestWorkerBuilder.from(app, PollingWorker.class, Executors.newSingleThreadExecutor()).build();
    }
}
