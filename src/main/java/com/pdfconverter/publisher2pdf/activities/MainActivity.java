/*
 * Entry screen that turns an incoming shared or opened file into a new queue entry waiting for
 * upload, starts the upload work, and lists the stored queue with one status word per entry. The
 * list is rebuilt from AppPreferences on resume and on each refresh broadcast received while the
 * screen is in the foreground. On creation it also schedules one poll when entries are still in
 * the converting list. When the storage permission is granted, it starts the queued download work.
 */
package com.pdfconverter.publisher2pdf.activities;

import android.Manifest;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.widget.ArrayAdapter;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pdfconverter.publisher2pdf.R;
import com.pdfconverter.publisher2pdf.models.AppPreferences;
import com.pdfconverter.publisher2pdf.models.Conversion;

import app.conversion.jobs.ConversionProcessor;
import app.conversion.jobs.DownloadService;
import app.conversion.jobs.UploadService;

import java.util.UUID;

/* Queues the files shared with the app and shows the conversion queue */
public class MainActivity extends ListActivity {

    private static final int STORAGE_PERMISSION_REQUEST = 1;

    private ArrayAdapter<String> queueAdapter;

    /**
     * Rebuilds the list whenever the refresh broadcast arrives; it is registered only between
     * onResume and onPause.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showQueue();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        queueAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        setListAdapter(queueAdapter);

        // Runs with the launching intent; a plain launch carries neither action and queues
        // nothing.
        queueSharedFile(getIntent());

        // A poll is scheduled only when the stored converting list has entries.
        if (!new AppPreferences(this).getConvertingList().isEmpty()) {
            ConversionProcessor.scheduleOnePoll(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The permission argument limits senders to apps holding that permission.
        registerReceiver(refreshReceiver,
                new IntentFilter("com.pdfconverter.publisher2pdf.ACTION_REFRESH_UI"),
                "com.pdfconverter.publisher2pdf.PRIVATE", null);
        // Picks up changes made while the screen was paused, when no refresh broadcast could be
        // received.
        showQueue();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(refreshReceiver);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // downloads left pending for want of the permission go on
        if (requestCode == STORAGE_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            new DownloadService(this).enqueueDownloadWork();
        }
    }

    /* Adds the file shared with (ACTION_SEND) or opened in (ACTION_VIEW) the app to the queue */
    private void queueSharedFile(Intent intent) {
        Uri uri = null;
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            // ACTION_SEND carries the file as EXTRA_STREAM and ACTION_VIEW as the intent's data;
            // any other action leaves uri null, so nothing is queued.
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            uri = intent.getData();
        }
        if (uri == null) {
            return;
        }

        // A random UUID gives each share its own id, so sharing one file twice makes two entries.
        // The provider's name becomes fileName, while displayName stays null.
        Conversion conversion = new Conversion(UUID.randomUUID().toString(), getDisplayName(uri),
                uri.toString());
        // The entry starts at status 1 and is stored in both the queue and the pending-upload
        // list, as separate copies matched later by id.
        conversion.setStatus(1);
        AppPreferences database = new AppPreferences(this);
        database.addToQueue(conversion);
        database.addPendingUpload(conversion);

        // The permission request does not wait for an answer; upload work is enqueued right after
        // it either way.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST);
        }

        UploadService.enqueueUploadWork();
    }

    private String getDisplayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return uri.getLastPathSegment();
    }

    /* One line an entry: the file name and its status */
    private void showQueue() {
        // Statuses index the status_words array, so every stored status must be below that array's
        // length.
        String[] statusWords = getResources().getStringArray(R.array.status_words);
        // Clearing first means each call shows the stored queue afresh, in insertion order.
        queueAdapter.clear();
        for (Conversion conversion : new AppPreferences(this).getQueue()) {
            queueAdapter.add(conversion.getFileName() + ": " + statusWords[conversion.getStatus()]);
        }
    }
}
