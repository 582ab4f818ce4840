/*
 * Keeps the conversion lists as JSON arrays in one private SharedPreferences file, one key per
 * list, alongside plain flags and the server address. Each list operation reads the whole array,
 * parses it into new Conversion objects, changes the Java list and writes the whole array back
 * with apply. Objects returned by a getter are therefore copies, and edits to them stay local
 * until they are passed back in. An entry may sit in several lists at once as separate copies that
 * are matched only by id.
 */
package com.pdfconverter.publisher2pdf.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.pdfconverter.publisher2pdf.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/* The app's stored state: the conversion queue, the lists of entries at each step, and flags */
public class AppPreferences {

    /**
     * Preference keys of the four lists; each holds a JSON array and is absent until first
     * written.
     */
    private static final String QUEUE = "queue";
    private static final String CONVERTING = "converting";
    private static final String PENDING_UPLOADS = "pending_uploads";
    private static final String PENDING_DOWNLOADS = "pending_downloads";

    private Context context;
    private SharedPreferences preferences;

    public AppPreferences(Context context) {
        this.context = context;
        // Every instance opens the same file, so instances made by the activity, workers and
        // services share one store.
        preferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    public ArrayList<Conversion> getQueue() {
        return read(QUEUE);
    }

    public void addToQueue(Conversion conversion) {
        add(QUEUE, conversion);
    }

    /* Replaces the queue entry with the same id; a conversion not in the queue is not added */
    public void updateQueueEntry(Conversion conversion) {
        ArrayList<Conversion> queue = read(QUEUE);
        for (int i = 0; i < queue.size(); i++) {
            // The loop does not stop at the first match, so every entry with that id is replaced.
            if (queue.get(i).getId().equals(conversion.getId())) {
                queue.set(i, conversion);
            }
        }
        // The queue is written back even when no id matched, which leaves it unchanged.
        write(QUEUE, queue);
    }

    public ArrayList<Conversion> getConvertingList() {
        return read(CONVERTING);
    }

    public void addConverting(Conversion conversion) {
        add(CONVERTING, conversion);
    }

    public void removeConverting(Conversion conversion) {
        remove(CONVERTING, conversion);
    }

    public ArrayList<Conversion> getPendingUploads() {
        return read(PENDING_UPLOADS);
    }

    public void addPendingUpload(Conversion conversion) {
        add(PENDING_UPLOADS, conversion);
    }

    public void removePendingUpload(Conversion conversion) {
        remove(PENDING_UPLOADS, conversion);
    }

    public ArrayList<Conversion> getPendingDownloads() {
        return read(PENDING_DOWNLOADS);
    }

    public void addPendingDownload(Conversion conversion) {
        add(PENDING_DOWNLOADS, conversion);
    }

    public void removePendingDownload(Conversion conversion) {
        remove(PENDING_DOWNLOADS, conversion);
    }

    public void setConversionRunning(boolean running) {
        preferences.edit().putBoolean("conversion_running", running).apply();
    }

    public void setPollingActive(boolean active) {
        preferences.edit().putBoolean("polling_active", active).apply();
    }

    public boolean isPollingActive() {
        return preferences.getBoolean("polling_active", false);
    }

    /* Address of the conversion server */
    public String getConfigUrl() {
        // A stored config_url takes precedence; otherwise the config_url string resource is used.
        return preferences.getString("config_url", context.getString(R.string.config_url));
    }

    /* Purchase checks: stored values that default to false */
    public boolean isPaidUser() {
        return preferences.getBoolean("paid_user", false);
    }

    public boolean hasFastConversions() {
        return preferences.getBoolean("fast_conversions", false);
    }

    public boolean hasPriorityConversions() {
        return preferences.getBoolean("priority_conversions", false);
    }

    private void add(String key, Conversion conversion) {
        ArrayList<Conversion> list = read(key);
        // There is no duplicate check: adding an entry whose id is already listed gives two
        // entries.
        list.add(conversion);
        write(key, list);
    }

    private void remove(String key, Conversion conversion) {
        ArrayList<Conversion> list = read(key);
        // Removes every entry with the conversion's id; an id that is not listed leaves the list
        // as it was.
        list.removeIf(entry -> entry.getId().equals(conversion.getId()));
        write(key, list);
    }

    private ArrayList<Conversion> read(String key) {
        ArrayList<Conversion> list = new ArrayList<>();
        try {
            // A key that was never written reads as "[]", an empty list.
            JSONArray array = new JSONArray(preferences.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // id is required: an object without one throws JSONException, which is rethrown
                // unchecked. Missing text fields come back null and missing numbers as 0, so an
                // entry stored without a status reads as status 0.
                Conversion conversion = new Conversion(o.getString("id"),
                        o.optString("fileName", null), o.optString("uri", null));
                conversion.setDisplayName(o.optString("displayName", null));
                conversion.setOutputName(o.optString("outputName", null));
                conversion.setOutputPath(o.optString("outputPath", null));
                conversion.setStatus(o.optInt("status"));
                conversion.setStartTime(o.optLong("startTime"));
                conversion.setFinishTime(o.optLong("finishTime"));
                list.add(conversion);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    private void write(String key, ArrayList<Conversion> list) {
        JSONArray array = new JSONArray();
        try {
            for (Conversion c : list) {
                // org.json's put drops a key whose value is null, and the optString fallbacks in
                // read turn such a key back into null.
                array.put(new JSONObject().put("id", c.getId()).put("fileName", c.getFileName())
                        .put("uri", c.getUri()).put("displayName", c.getDisplayName())
                        .put("outputName", c.getOutputName()).put("outputPath", c.getOutputPath())
                        .put("status", c.getStatus()).put("startTime", c.getStartTime())
                        .put("finishTime", c.getFinishTime()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // apply updates the in-memory preferences at once and writes to disk later, so a read
        // straight after this sees the change.
        preferences.edit().putString(key, array.toString()).apply();
    }
}
