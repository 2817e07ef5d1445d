package com.lornero.bubalububalububalu;

/**
 * Receives track-selection results for one AudioItem and hands them to the activity.
 */
final class AudioItemPlaylistListener
        implements RemoteInfoTask.TrackSelectionListener
{
    AudioItemPlaylistListener(final Audio454942 activity,
                              final AudioItem item)
    {
        super();
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final AudioError result)
    {
        this.outer.showTrackInfo(this.item, result);
        return;
    }

    @Override
    public final void onResponse(final String result,
                                final int status_code)
    {
        // Only status codes -1 and -3 keep the response body in lastHtml. Any other failure is
        // ignored.
        switch (status_code)
        {
            case -1 :
            case -3 :
                {
                    this.outer.lastHtml = result;
                }
                break;
        }
        return;
    }

    final Audio454942 outer;
    final AudioItem item;
}
