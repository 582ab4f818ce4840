/*
 * Moves conversion data over HTTP between the app and the conversion server. upload sends the
 * input file, found through the entry's Uri, as a POST body. getState and download both use fetch,
 * which sends a GET to a path under the configured server address, keyed by the entry's id, and
 * copies the reply into a stream. Every method reports failure as false or null instead of
 * throwing, and each connection is disconnected in finally.
 */
package app.conversion.transfer;

import android.content.Context;
import android.net.Uri;

import com.pdfconverter.publisher2pdf.models.AppPreferences;
import com.pdfconverter.publisher2pdf.models.Conversion;
import com.pdfconverter.publisher2pdf.models.ConversionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/* Sends files to the conversion server, asks it for their state and fetches the converted files */
public class FileTransfer {

    /**
     * Kept for the content resolver in upload and for reading the server address in fetch.
     */
    private Context context;

    public FileTransfer(Context context) {
        this.context = context;
    }

    /* The id and desired format, added to the output file's name */
    public static String getOutputSuffix(Conversion conversion) {
        // For id "abc" the result is "_abc.pdf"; the extension here is always .pdf.
        return "_" + conversion.getId() + ".pdf";
    }

    /* Sends the file with its id and name to the server at url; true when the server accepted it */
    public boolean upload(Conversion conversion, String url) {
        HttpURLConnection connection = null;
        // The input stream is opened before any connection, so an unreadable Uri or a missing read
        // grant ends in the catch with no request sent.
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(conversion.getUri()))) {
            // Both query values are URL-encoded, so a name such as "my file.pub" is sent as
            // "my+file.pub".
            connection = (HttpURLConnection) new URL(url + "/upload?id="
                    + URLEncoder.encode(conversion.getId(), "UTF-8")
                    + "&name=" + URLEncoder.encode(conversion.getFileName(), "UTF-8")).openConnection();
            connection.setRequestMethod("POST");
            // setDoOutput allows a request body; the file's bytes are written as they are, with no
            // multipart framing.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                copy(in, out);
            }
            // Reading the response code completes the request; any status other than 200,
            // including other 2xx codes and redirects, counts as a failure.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException | SecurityException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /* The server's state of the conversion ("converting", "done" or "failed"), or null when it
     * can't be had */
    public String getState(Conversion conversion) {
        ByteArrayOutputStream state = new ByteArrayOutputStream();
        // The whole body is buffered and then trimmed, so a reply of "done\n" compares equal to
        // "done".
        return fetch("status", conversion, state) ? state.toString().trim() : null;
    }

    /* Saves the converted file under the entry's output name in the output folder, and records
     * its path and Uri on the entry */
    public boolean download(Conversion conversion) {
        File file = new File(ConversionUtils.getOutputFolder(), conversion.getOutputName());
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // The PDF is buffered in memory before the file is opened, so a failed or non-200 fetch
        // never creates or truncates the output file.
        if (!fetch("download", conversion, pdf)) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            pdf.writeTo(out);
        } catch (IOException e) {
            return false;
        }
        // Path and Uri change only on this in-memory entry; nothing in this method stores them.
        conversion.setOutputPath(file.getPath());
        conversion.setUri(Uri.fromFile(file).toString());
        return true;
    }

    /* GETs the server's answer about the conversion into out; false on any failure */
    private boolean fetch(String path, Conversion conversion, OutputStream out) {
        HttpURLConnection connection = null;
        try {
            // The server address is read from preferences on every call, while upload gets its
            // address as an argument.
            connection = (HttpURLConnection) new URL(new AppPreferences(context).getConfigUrl()
                    + "/" + path + "?id=" + URLEncoder.encode(conversion.getId(), "UTF-8")).openConnection();
            // A non-200 reply returns before its body is read, so out stays empty. After an
            // IOException during the copy, out may hold part of the reply, which both callers then
            // discard.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            try (InputStream in = connection.getInputStream()) {
                copy(in, out);
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies in 8192-byte chunks until read returns -1; neither stream is closed here, since the
     * callers' try blocks close them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
