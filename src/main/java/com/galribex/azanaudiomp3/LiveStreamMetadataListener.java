/*
 * Passes the result of one track's metadata fetch to the activity: loaded metadata goes to
 * onTrackInfoLoaded with that track, and some failures store the failing URL.
 */
package com.galribex.azanaudiomp3;

final class LiveStreamMetadataListener implements MetadataFetchTask.PlaylistLoadListener
{
    final Audio75084 activity;
    final AudioItem audioItem;

    LiveStreamMetadataListener(Audio75084 activity, AudioItem item)
    {
        this.activity = activity;
        this.audioItem = item;
    }

    @Override
    public final void onPlaylistLoaded(TrackMetadata metadata)
    {
        // Runs after every fetch, failed ones included; a failure arrives here with
        // TrackMetadata.empty() right after onPlaylistLoadFailed.
        this.activity.onTrackInfoLoaded(this.audioItem, metadata);
    }

    @Override
    public final void onPlaylistLoadFailed(String url, int errorCode)
    {
        // Only ERROR_NO_STATUS and ERROR_NO_ANSWER record the URL in lastFailedUrl; every other code is ignored.
        switch(errorCode)
        {
            case MetadataFetchTask.ERROR_NO_STATUS:
            case MetadataFetchTask.ERROR_NO_ANSWER:
            {
                // This is the URL the task was given, so for a .pls or .m3u track it is the
                // playlist file's URL, not the stream's.
                this.activity.lastFailedUrl = url;
                break;
            }
        }
    }
}
