/*
 * Robolectric tests for the first step: sharing a file into MainActivity queues it with status 1
 * and a pending upload. Running the work tagged upload_worker then sends the bytes to the server
 * stub, moves the entry to status 2 and the converting list, and enqueues polling. Failing entries
 * get status 8 and leave both lists.
 */
package app.conversion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.work.WorkInfo;

import com.pdfconverter.publisher2pdf.activities.MainActivity;
import com.pdfconverter.publisher2pdf.models.Conversion;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;

/* Queue a shared file, upload it and start its conversion */
public class UploadJobTest extends ConversionTestBase {

    private static final byte[] CONTENT = "publisher document".getBytes(StandardCharsets.UTF_8);

    @Test
    public void sharedFileIsQueuedForUpload() throws Exception {
        MainActivity activity = share("report.pub", CONTENT).get();

        Conversion queued = database.getQueue().get(0);
        assertEquals("report.pub", queued.getFileName());
        assertEquals(1, queued.getStatus());
        assertTrue(queued.getUri().endsWith("/report.pub"));
        assertEquals(queued.getId(), database.getPendingUploads().get(0).getId());
        assertEquals(WorkInfo.State.ENQUEUED, workWithTag("upload_worker").get(0).getState());
        // The list adapter shows the file name with its state, Queued for status 1.
        assertEquals("report.pub: Queued", activity.getListAdapter().getItem(0));

        // An ACTION_SEND intent with nothing attached must add no second queue entry.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND)).setup();
        assertEquals(1, database.getQueue().size());
    }

    @Test
    public void uploadSendsFileAndStartsPolling() throws Exception {
        MainActivity activity = share("report.pub", CONTENT).get();
        runWork("upload_worker");

        Conversion uploaded = database.getQueue().get(0);
        // The server must hold exactly the shared bytes under the entry's id.
        assertArrayEquals(CONTENT, server.getUpload(uploaded.getId()));
        assertEquals(2, uploaded.getStatus());
        assertEquals(uploaded.getId(), database.getConvertingList().get(0).getId());
        assertTrue(database.getPendingUploads().isEmpty());
        assertEquals(WorkInfo.State.ENQUEUED, workWithTag("polling").get(0).getState());
        assertEquals("report.pub: Converting", activity.getListAdapter().getItem(0));
    }

    @Test
    public void unreachableServerFailsUpload() throws Exception {
        share("report.pub", CONTENT);
        // With the server stopped, the upload cannot connect and must fail instead of staying
        // pending.
        server.stop();
        runWork("upload_worker");

        assertEquals(8, database.getQueue().get(0).getStatus());
        assertTrue(database.getPendingUploads().isEmpty());
        assertTrue(database.getConvertingList().isEmpty());
    }

    @Test
    public void pendingUploadWithoutUriFailsAndLetsOthersUpload() throws Exception {
        // This entry has no URI and is added before the share, so it comes first in both lists.
        // Its failure must not stop report.pub from uploading in the same run.
        Conversion lost = new Conversion("lost", "lost.pub", null);
        database.addToQueue(lost);
        database.addPendingUpload(lost);
        share("report.pub", CONTENT);
        runWork("upload_worker");

        assertEquals(8, database.getQueue().get(0).getStatus());
        assertEquals(2, database.getQueue().get(1).getStatus());
        assertTrue(database.getPendingUploads().isEmpty());
    }

    @Test
    public void fileStillConvertingHoldsBackItsSecondUpload() throws Exception {
        share("report.pub", CONTENT);
        runWork("upload_worker");
        // The same file name is shared again while the first copy is still converting; the second
        // must stay queued and never reach the server.
        share("report.pub", CONTENT);
        runWork("upload_worker");

        Conversion second = database.getQueue().get(1);
        assertEquals(1, second.getStatus());
        assertEquals(second.getId(), database.getPendingUploads().get(0).getId());
        assertEquals(null, server.getUpload(second.getId()));
    }
}
