package com.galribex.azanaudiomp3;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Base of the track info lookups. Audio75084 keeps the running one in pendingTask and cancels it
 * with interruption, so a cancelled lookup never reports. RemoteInfoTask and MetadataFetchTask
 * read a server's status page through the helpers here.
 */
abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the status page's metadata, or TrackMetadata.empty() when there is none.
     */
    interface Listener {
        void onResult(TrackMetadata metadata);
    }

    private static final int TIMEOUT_MILLISECS = 15000;

    /**
     * The status page of the server that serves url: same scheme, host and port. Example:
     * "http://radio.example:8000/listen.pls" gives "http://radio.example:8000/7.html".
     */
    static String statusPageUrl(String url) throws MalformedURLException {
        URL trackUrl = new URL(url);
        return new URL(trackUrl.getProtocol(), trackUrl.getHost(), trackUrl.getPort(), "/7.html").toString();
    }

    /**
     * Reads the whole answer as text. A server that does not answer, or answers with an error
     * status, throws an IOException.
     */
    static String readText(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // Stream servers send the status page to browsers only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                StringBuilder text = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    text.append(line).append('\n');
                }
                return text.toString();
            } finally {
                reader.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
