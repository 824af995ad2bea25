package com.galribex.azanaudiomp3;

import java.io.IOException;

/**
 * Asks the server of a remote track for its status page. The listener gets TrackMetadata.empty()
 * when the server does not answer or its page has no status line.
 */
final class RemoteInfoTask extends TrackInfoLoader<String, TrackMetadata> {

    private final Listener listener;

    RemoteInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        try {
            TrackMetadata metadata = TrackMetadata.parse(readText(statusPageUrl(urls[0])));
            if (metadata != null) {
                return metadata;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return TrackMetadata.empty();
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onResult(metadata);
    }
}
