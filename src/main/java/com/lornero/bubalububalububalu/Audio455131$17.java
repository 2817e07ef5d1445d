package com.lornero.bubalububalububalu;

final class Audio455131$17
    implements TrackInfoCallbackListener
{

    final Audio455131 this$0;
    final AudioItem val$a;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the new details.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$a.title;
        // Without track info the artist, album and year are blanked, so values from an earlier
        // track are not shown.
        if (null != trackinfo)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfoPanel();
        this$0.showDialog(2);
    }

    Audio455131$17(Audio455131 audio455131, AudioItem audioitem)
    {
        this$0 = audio455131;
        val$a = audioitem;
    }
}
