/*
 * Streams an HTTP body into a ".part" file beside the target and renames it to the target only
 * after a complete read that was not stopped, so the target never holds a partial file. The
 * listener is told the size first, then polled through onProgress about every getUpdateThreshold
 * bytes and once at the end; a true answer ends the loop. The outer finally always deletes the
 * part file and disconnects, which cleans up after a refusal, failure or stop and does nothing
 * harmful after a successful rename.
 */
package com.zenneTix.molek;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a uri into a file over HTTP.
 */
public final class UriDownloader {
    /**
     * Applies both to connecting and to each read, so a stalled server ends in an IOException
     * after 15 seconds.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Hears how a download goes and may stop it.
     */
    public interface ProgressListener {
        void setTotalBytes(long totalBytes);

        /**
         * How many bytes to read between two onProgress calls.
         */
        int getUpdateThreshold();

        /**
         * Returns true when the download is to stop.
         */
        boolean onProgress(long progressBytes);
    }

    private UriDownloader() {
    }

    /**
     * GETs the uri with the Accept header and writes the body to the file. A reply of a listed
     * MIME type, or other than 200, is refused with an IOException. The file appears only once it
     * is whole: a refused, failed or stopped download leaves none.
     */
    public static void download(String from, File to, String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        // The part file sits in the target's own directory, so the rename never crosses
        // directories.
        File part = new File(to.getPath() + ".part");
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + from);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped and the case is folded: "Text/HTML;
                // charset=utf-8" becomes "text/html", so listed types must be lowercase.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + from);
                }
            }
            // An unknown length, given as -1, is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            File directory = to.getParentFile();
            if (directory != null) {
                directory.mkdirs();
            }
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long lastUpdate = 0;
                int n;
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // With a threshold of 8192 and full reads, onProgress runs after every buffer;
                    // the call after the loop reports the total even when the last stretch was
                    // shorter.
                    if (bytes - lastUpdate >= listener.getUpdateThreshold()) {
                        lastUpdate = bytes;
                        stopped = listener.onProgress(bytes);
                    }
                }
                if (!stopped) {
                    stopped = listener.onProgress(bytes);
                }
            } finally {
                out.close();
                in.close();
            }
            // A stop skips the rename, so the finally deletes the part and the method returns
            // normally, without an exception.
            if (!stopped && !part.renameTo(to)) {
                throw new IOException("Unable to write " + to);
            }
        } finally {
            part.delete();
            connection.disconnect();
        }
    }
}
