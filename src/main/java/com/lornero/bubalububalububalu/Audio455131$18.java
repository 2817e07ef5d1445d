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
        Audio455131.access$5300(this$0);
        Audio455131.access$5500(this$0);
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Audio455131.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio455131$18(Audio455131 audio455131, AudioItem audioitem)
    {
        this$0 = audio455131;
        val$a = audioitem;
    }
}
