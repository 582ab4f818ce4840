/*
 * Mutable record of one queued document: its fixed id, its input and output names and locations, a
 * status number and two timestamps. AppPreferences stores it field by field as JSON and rebuilds
 * it on every read.
 */
package com.pdfconverter.publisher2pdf.models;

/* One document in the conversion queue, saved by AppPreferences */
public class Conversion {

    /**
     * Never changed after construction; all list lookups and removals match on it.
     */
    private String id;
    private String fileName;
    private String displayName;
    private String outputName;
    /**
     * Indexes MainActivity's status_words array; 0 when never set.
     */
    private int status;
    /**
     * Compared with System.currentTimeMillis() in PollingWorker, so it holds epoch milliseconds; 0
     * when never set.
     */
    private long startTime;
    private long finishTime;
    /**
     * Input location as a Uri string; download replaces it with the saved file's Uri.
     */
    private String uri;
    private String outputPath;

    public Conversion(String id, String fileName, String uri) {
        this.id = id;
        this.fileName = fileName;
        this.uri = uri;
    }

    public String getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getOutputName() {
        return outputName;
    }

    public void setOutputName(String outputName) {
        this.outputName = outputName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(long finishTime) {
        this.finishTime = finishTime;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }
}
