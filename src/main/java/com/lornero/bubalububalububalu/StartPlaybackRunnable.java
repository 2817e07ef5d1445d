/*
 * Opens the track-info dialog for an item using only the item's own title and description. Dialog
 * 3 is removed, the activity's track-info fields are cleared and refilled with the other fields
 * left blank, the views are refreshed, and dialog 2 is shown.
 */
package com.lornero.bubalububalububalu;

final class StartPlaybackRunnable
        implements Runnable
{
    StartPlaybackRunnable(final Audio454942 outer,
                          final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.resetTrackInfoScroll();

        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;

        // The views are refreshed after every field is set, so the dialog opens on the new values.
        this.outer.updateTrackInfoViews();

        this.outer.trackInfoShowing = true;
        this.outer.showDialog(2);
    }

    final Audio454942 outer;
    final AudioItem item;
}
