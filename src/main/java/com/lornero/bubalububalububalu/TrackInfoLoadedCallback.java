/*
 * Fills the activity's track-info fields when track info arrives for an item, then shows dialog 2.
 * The title and description come from the item; artist, album and year come from the TrackInfo.
 */
package com.lornero.bubalububalububalu;

final class TrackInfoLoadedCallback
        implements TrackInfoCallbackListener
{
    TrackInfoLoadedCallback(final Audio454942 outer,
                            final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year left blank.
        if (null != trackInfo)
        {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;

        this.outer.updateTrackInfoViews();

        this.outer.trackInfoShowing = true;
        // The scroll is reset after the views are refreshed, just before the dialog is shown.
        this.outer.resetTrackInfoScroll();
        this.outer.showDialog(2);
    }

    final Audio454942 outer;
    final AudioItem item;
}
