package com.galribex.azanaudiomp3;

final class Audio75084$17 implements TrackInfoListener
{
    final Audio75084 this$0;
    final AudioItem audioItem;

    Audio75084$17(Audio75084 activity, AudioItem item)
    {
        this.this$0 = activity;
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
        this.this$0.removeDialog(3);
        Audio75084.resetTrackState(this.this$0);
        this.this$0.trackInfoTitle = this.audioItem.title;
        if(ti != null)
        {
            this.this$0.trackInfoArtist = ti.artist;
            this.this$0.trackInfoAlbum = ti.album;
            this.this$0.trackInfoYear = ti.year;
        }
        else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.audioItem.description;
        Audio75084.updateTrackFields(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio75084.refreshTrackDisplay(this.this$0);
        this.this$0.showDialog(2);
    }
}
