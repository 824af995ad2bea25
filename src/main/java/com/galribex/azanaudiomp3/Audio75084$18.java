package com.galribex.azanaudiomp3;

final class Audio75084$18 implements Runnable
{
    final Audio75084 this$0;
    final AudioItem audioItem;

    Audio75084$18(Audio75084 activity, AudioItem item)
    {
        this.this$0 = activity;
        this.audioItem = item;
    }

    @Override
    public final void run()
    {
        // Same field filling as with metadata, but with no metadata. Here refreshTrackDisplay runs
        // before the fields are filled and before showingTrackInfo is set.
        this.this$0.removeDialog(3);
        Audio75084.resetTrackState(this.this$0);
        Audio75084.refreshTrackDisplay(this.this$0);
        this.this$0.trackInfoTitle = this.audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.audioItem.description;
        Audio75084.updateTrackFields(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
