/*
 * Shared Robolectric setup for runs against a local ConversionServer. Each test gets a test
 * WorkManager that runs work synchronously, a new server whose address is written to the app's
 * preferences, and an AppPreferences on the same file the app uses. Helpers share files with
 * MainActivity the way other apps do, release enqueued work by tag, and set up the storage
 * conditions the download path checks. tearDown stops the server and closes the work database so
 * the next test starts empty.
 */
package app.conversion;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.pdfconverter.publisher2pdf.activities.MainActivity;
import com.pdfconverter.publisher2pdf.models.AppPreferences;
import com.pdfconverter.publisher2pdf.models.Conversion;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import stub.ConversionServer;

/* The app as Android joins it: WorkManager from work-testing, the server stand-in on a free port */
@RunWith(RobolectricTestRunner.class)
public abstract class ConversionTestBase {

    protected Application app;
    protected AppPreferences database;
    protected ConversionServer server;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // SynchronousExecutor runs work on the calling thread, so work released in runWork has
        // finished by the time it returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        server = new ConversionServer(0);
        // commit rather than apply, so the address is stored before any app code reads it.
        app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit()
                .putString("config_url", server.getUrl()).commit();
        // Created after the address is stored; it reads the same app_preferences file the app
        // uses.
        database = new AppPreferences(app);
    }

    @After
    public void tearDown() {
        server.stop();
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    /* Shares a file with the app as another app would (ACTION_SEND) */
    protected ActivityController<MainActivity> share(String name, byte[] content) throws IOException {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        // setup drives the activity from onCreate through onResume, so the file is queued and
        // upload work enqueued by the time this returns.
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))).setup();
    }

    /* Shares the file, uploads it and waits until the server has converted it */
    protected Conversion shareAndUpload(String name, byte[] content) throws Exception {
        share(name, content);
        runWork("upload_worker");
        // addToQueue appends, so the last queue entry is the one just shared.
        Conversion conversion = database.getQueue().get(database.getQueue().size() - 1);
        // Checks the server at most 500 times, 10 ms apart, so about 5 s; the entry is returned
        // even if it is still converting.
        for (int i = 0; i < 500 && "converting".equals(server.getState(conversion.getId())); i++) {
            Thread.sleep(10);
        }
        return conversion;
    }

    protected void grantStorage() {
        // With the permission granted, MainActivity makes no request, and the mounted state lets
        // resolveOutputName accept the Downloads folder.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /* Lets the delay of the waiting work with the tag pass, so that it runs */
    protected void runWork(String tag) throws Exception {
        for (WorkInfo info : workWithTag(tag)) {
            // Only waiting work is released; running, finished or blocked work is left alone.
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(info.getId());
            }
        }
        // Delivers anything the work posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected List<WorkInfo> workWithTag(String tag) throws Exception {
        // get blocks until the query completes.
        return WorkManager.getInstance(app).getWorkInfosByTag(tag).get();
    }
}
