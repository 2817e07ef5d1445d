/*
 * Receives the outcome of a RemoteInfoTask for one AudioItem and hands it to the Audio454942
 * activity. A finished result is shown through showTrackInfo, and a failed response may record its
 * uri in lastBadHtml.
 */
package com.lornero.bubalububalububalu;

final class AudioItemPlaylistListener
        implements RemoteInfoTask.TrackSelectionListener
{
    AudioItemPlaylistListener(final Audio454942 activity,
                              final AudioItem item)
    {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final AudioError result)
    {
        // The result goes to the activity unchanged, whether or not it carries an error.
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onResponse(final String uri,
                                final int code)
    {
        // Only NO_DATA and CONNECTION_FAILED keep the failed uri in lastBadHtml. Any other failure
        // is ignored.
        switch (code)
        {
            case RemoteInfoTask.NO_DATA :
            case RemoteInfoTask.CONNECTION_FAILED :
                {
                    this.outer.lastBadHtml = uri;
                }
                break;
        }
    }

    final Audio454942 outer;
    final AudioItem item;
}
