package com.lornero.bubalububalububalu;

final class Audio455131$16
    implements RemoteInfoTask.TrackSelectionListener
{

    final Audio455131 owner;
    final AudioItem item;

    @Override
    public final void onResult(AudioError audioError)
    {
        owner.showTrackInfo(item, audioError);
    }

    @Override
    public final void onResponse(String uri, int code)
    {
        // CONNECTION_FAILED and NO_DATA keep the uri whose lookup failed in lastBadHtml.
        // OTHER_FAILURE and any other code leave it unchanged.
        switch (code)
        {
        case RemoteInfoTask.OTHER_FAILURE: 
        default:
            return;

        case RemoteInfoTask.CONNECTION_FAILED: 
        case RemoteInfoTask.NO_DATA: 
            owner.lastBadHtml = uri;
            break;
        }
    }

    Audio455131$16(Audio455131 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
