package com.galribex.azanaudiomp3;

/**
 * Forwards metadata loaded for one AudioItem to the activity.
 */
final class Audio75084$16 implements MetadataFetchTask.PlaylistLoadListener
{
    final Audio75084 this$0;
    final AudioItem audioItem;

    Audio75084$16(Audio75084 activity, AudioItem item)
    {
        this.this$0 = activity;
        this.audioItem = item;
    }

    @Override
    public final void onPlaylistLoaded(TrackMetadata metadata)
    {
        this.this$0.onTrackInfoLoaded(this.audioItem, metadata);
    }

    @Override
    public final void onPlaylistLoadFailed(String url, int errorCode)
    {
        // Only codes -3 and -1 record the URL in lastFailedUrl; every other code is ignored.
        switch(errorCode)
        {
            case -3:
            case -1:
            {
                this.this$0.lastFailedUrl = url;
                break;
            }
        }
    }
}
