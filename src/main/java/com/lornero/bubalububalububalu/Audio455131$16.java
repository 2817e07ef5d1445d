package com.lornero.bubalububalububalu;

final class Audio455131$16
    implements RemoteInfoTask.TrackSelectionListener
{

    final Audio455131 this$0;
    final AudioItem val$a;

    @Override
    public final void onResult(AudioError audioError)
    {
        this$0.showTrackInfo(val$a, audioError);
    }

    @Override
    public final void onResponse(String s, int i)
    {
        // Codes -3 and -1 keep the response text in lastResponseHtml. Code -2 and any other code
        // leave it unchanged.
        switch (i)
        {
        case -2: 
        default:
            return;

        case -3: 
        case -1: 
            this$0.lastBadHtml = s;
            break;
        }
    }

    Audio455131$16(Audio455131 audio455131, AudioItem audioitem)
    {
        this$0 = audio455131;
        val$a = audioitem;
    }
}
