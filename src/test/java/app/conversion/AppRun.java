/*
 * Drives the app's full flow under Robolectric and reports the outcome on standard output instead
 * of through assertions. It reuses ConversionTestBase's setup, points the app at the chosen
 * server, grants storage and launches MainActivity with the shared file. It then keeps releasing
 * all enqueued work until nothing is waiting, and finally reads the queue, the notifications and
 * the stored output paths.
 */
package app.conversion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.pdfconverter.publisher2pdf.activities.MainActivity;
import com.pdfconverter.publisher2pdf.models.Conversion;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

/* Not a test: runs the app under Robolectric, its host here, on the file given with -Dfile=PATH,
 * against the server stand-in at -Dserver=URL or one of its own. It shares the file with
 * MainActivity, lets the delay of each enqueued work pass until none is left, and prints the
 * queue, the notifications posted and where the PDF was saved.
 *   mvn -q test -Dtest=AppRun -Dfile=PATH */
public class AppRun extends ConversionTestBase {

    @Test
    public void run() throws Exception {
        // Overrides the address set in setUp; commit writes synchronously, so the value is in
        // place before MainActivity reads it.
        app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit()
                .putString("config_url", System.getProperty("server", server.getUrl())).commit();
        grantStorage();
        // Without -Dfile, getProperty returns null and new File throws NullPointerException.
        File file = new File(System.getProperty("file")).getAbsoluteFile();
        // setup runs the activity through to resumed, so the file is queued and upload work
        // enqueued before the loop starts.
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))).setup();

        WorkManager workManager = WorkManager.getInstance(app);
        List<WorkInfo> waiting;
        // The loop runs at most 200 rounds and ends early once no work is ENQUEUED. Each round
        // sleeps 50 ms to give the server time, so the sleeps add up to about 10 s at most.
        for (int round = 0; round < 200 && !(waiting = workManager.getWorkInfos(
                WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()).isEmpty(); round++) {
            Thread.sleep(50);
            for (WorkInfo info : waiting) {
                // With the SynchronousExecutor from setUp, released work runs straight away on
                // this thread.
                WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(info.getId());
            }
            // Idling the main looper delivers broadcasts and callbacks posted by the work that
            // just ran.
            shadowOf(Looper.getMainLooper()).idle();
        }

        // the user comes back to the screen
        ListAdapter queue = activity.pause().resume().get().getListAdapter();
        // pause and resume re-register the refresh receiver and rebuild the list from the stored
        // queue, so the adapter shows the final statuses.
        for (int i = 0; i < queue.getCount(); i++) {
            System.out.println("Queue: " + queue.getItem(i));
        }
        for (Notification notification : shadowOf((NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " - " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        // Only entries whose download recorded an output path are printed.
        for (Conversion conversion : database.getQueue()) {
            if (conversion.getOutputPath() != null) {
                System.out.println("Saved: " + conversion.getOutputPath());
            }
        }
    }
}
