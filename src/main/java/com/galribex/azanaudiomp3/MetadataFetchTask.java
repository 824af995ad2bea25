package com.galribex.azanaudiomp3;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status page. When the stream's URL names a playlist file (.pls or .m3u),
 * that file is loaded first and the status page is asked of the server of its first stream.
 */
final class MetadataFetchTask extends TrackInfoLoader<String, TrackMetadata> {

    /**
     * After a failure onPlaylistLoadFailed comes first, with the URL the task was given, and then
     * onPlaylistLoaded with TrackMetadata.empty(), so the listener always ends with a result.
     */
    interface PlaylistLoadListener {
        void onPlaylistLoaded(TrackMetadata metadata);

        void onPlaylistLoadFailed(String url, int errorCode);
    }

    static final int ERROR_NO_ANSWER = -1;      // the server sent no status page
    static final int ERROR_PLAYLIST = -2;       // the playlist file could not be loaded or names no stream
    static final int ERROR_NO_STATUS = -3;      // the server's page has no status line

    private final PlaylistLoadListener listener;
    private String url;
    private int errorCode;

    MetadataFetchTask(PlaylistLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        String streamUrl = url;

        String lowerCaseUrl = url.toLowerCase(Locale.US);
        boolean pls = lowerCaseUrl.endsWith(".pls");
        if (pls || lowerCaseUrl.endsWith(".m3u")) {
            try {
                streamUrl = firstStream(readText(url), pls);
            } catch (IOException e) {
                e.printStackTrace();
                streamUrl = null;
            }
            if (streamUrl == null) {
                errorCode = ERROR_PLAYLIST;
                return null;
            }
        }

        try {
            TrackMetadata metadata = TrackMetadata.parse(readText(statusPageUrl(streamUrl)));
            if (metadata == null) {
                errorCode = ERROR_NO_STATUS;
            }
            return metadata;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ERROR_NO_ANSWER;
            return null;
        }
    }

    /**
     * The first stream a playlist file names, resolved against the file's own URL; null when it
     * names none. A .pls file names streams in "File1=..." lines, an .m3u file in its lines that
     * are not comments.
     */
    private String firstStream(String playlistText, boolean pls) throws IOException {
        for (String line : playlistText.split("\n")) {
            line = line.trim();
            String entry = null;
            if (pls) {
                int equals = line.indexOf('=');
                if (equals > 0 && line.substring(0, equals).toLowerCase(Locale.US).startsWith("file")) {
                    entry = line.substring(equals + 1).trim();
                }
            } else if (line.length() > 0 && !line.startsWith("#")) {
                entry = line;
            }
            if (entry != null && entry.length() > 0) {
                return new URL(new URL(url), entry).toString();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            listener.onPlaylistLoadFailed(url, errorCode);
            metadata = TrackMetadata.empty();
        }
        listener.onPlaylistLoaded(metadata);
    }
}
