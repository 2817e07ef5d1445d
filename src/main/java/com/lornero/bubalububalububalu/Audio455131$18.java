package com.lornero.bubalububalububalu;

final class Audio455131$18
    implements Runnable
{

    final Audio455131 this$0;
    final AudioItem val$a;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.refreshTrackInfoPanel();
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio455131$18(Audio455131 audio455131, AudioItem audioitem)
    {
        this$0 = audio455131;
        val$a = audioitem;
    }
}
