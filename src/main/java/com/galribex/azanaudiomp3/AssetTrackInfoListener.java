package com.galribex.azanaudiomp3;

final class AssetTrackInfoListener implements TrackInfoListener
{
    final Audio75084 activity;
    final AudioItem audioItem;

    AssetTrackInfoListener(Audio75084 activity, AudioItem item)
    {
        this.activity = activity;
        this.audioItem = item;
    }

    /**
     * Title and description always come from audioItem. A null ti blanks artist, album and year
     * rather than keeping the previous values. showingTrackInfo is set after updateTrackFields and
     * before refreshTrackDisplay.
     */
    @Override
    public final void onTrackInfo(TrackInfo ti)
    {
        this.activity.removeDialog(Audio75084.GET_TRACK_INFO_DIALOG);
        Audio75084.resetTrackState(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        if(ti != null)
        {
            this.activity.trackInfoArtist = ti.artist;
            this.activity.trackInfoAlbum = ti.album;
            this.activity.trackInfoYear = ti.year;
        }
        else
        {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio75084.updateTrackFields(this.activity);
        this.activity.showingTrackInfo = true;
        Audio75084.refreshTrackDisplay(this.activity);
        this.activity.showDialog(Audio75084.TRACK_INFO_DIALOG);
    }
}
