/*
 * Looks up a SHOUTcast server's status page for a stream url on a LoadTask worker and hands the
 * listener a ShoutcastInfo. It falls back to the empty info on a network failure, a non-200 answer
 * or a page that does not parse.
 */
package com.zenneTix.molek;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast status page, /7.html on the stream's server, and reads it
 * into a ShoutcastInfo. A server that does not answer, or answers with another page, gives
 * ShoutcastInfo.empty().
 */
public class HtmlLoadTask extends LoadTask<String> {
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * Receives a status page's result, or the page and a code when it could not be read.
     */
    public interface OnPlaylistListener {
        void onResult(ShoutcastInfo info);

        void onStatus(String page, int status);
    }

    public HtmlLoadTask(LoadAdapter listener) {
        super(listener);
    }

    @Override
    protected Object load(String streamUrl) throws IOException {
        // Resolving the absolute path against the stream url keeps the scheme, host and port and
        // replaces the path, so a stream at /live on port 8000 leads to /7.html on the same host
        // and port. A malformed stream url throws here, outside the catch, so the task ends in
        // onError instead of with an empty info.
        URL statusPage = new URL(new URL(streamUrl), "/7.html");
        try {
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast answers a player with the stream itself and a browser with the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    ShoutcastInfo info = ShoutcastInfo.parse(Playlist.readText(connection.getInputStream()));
                    if (info != null) {
                        return info;
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ShoutcastInfo.empty();
    }
}
