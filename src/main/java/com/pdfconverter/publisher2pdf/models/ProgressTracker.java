/*
 * Process-wide holder of upload and download percentages and a download-stopped flag, handed out
 * lazily by getInstance.
 */
package com.pdfconverter.publisher2pdf.models;

import android.content.Context;

/* Progress of the current upload and download, one instance per process */
public class ProgressTracker {

    private static ProgressTracker instance;

    private int uploadProgress;
    private int downloadProgress;
    private boolean downloadStopped;

    /**
     * synchronized ensures that concurrent first callers all get the same instance; the context
     * argument is not stored.
     */
    public static synchronized ProgressTracker getInstance(Context context) {
        if (instance == null) {
            instance = new ProgressTracker();
        }
        return instance;
    }

    public void setUploadProgress(int percent) {
        uploadProgress = percent;
    }

    public void setDownloadProgress(int percent) {
        downloadProgress = percent;
    }

    public boolean isDownloadStopped() {
        return downloadStopped;
    }
}
