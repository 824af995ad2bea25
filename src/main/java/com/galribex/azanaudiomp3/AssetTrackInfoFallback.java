package com.galribex.azanaudiomp3;

final class AssetTrackInfoFallback implements Runnable
{
    final Audio75084 activity;
    final AudioItem audioItem;

    AssetTrackInfoFallback(Audio75084 activity, AudioItem item)
    {
        this.activity = activity;
        this.audioItem = item;
    }

    @Override
    public final void run()
    {
        // Same field filling as with metadata, but with no metadata. Here refreshTrackDisplay runs
        // before the fields are filled and before showingTrackInfo is set.
        this.activity.removeDialog(Audio75084.GET_TRACK_INFO_DIALOG);
        Audio75084.resetTrackState(this.activity);
        Audio75084.refreshTrackDisplay(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio75084.updateTrackFields(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio75084.TRACK_INFO_DIALOG);
    }
}
