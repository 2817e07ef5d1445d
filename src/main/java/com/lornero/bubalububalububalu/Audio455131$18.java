/*
 * Shows the item's title and description with artist, album, year and shoutcast left blank, after
 * removing dialog 3 and resetting the scroll.
 */
package com.lornero.bubalububalububalu;

final class Audio455131$18
    implements Runnable
{

    final Audio455131 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.resetTrackInfoScroll();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // All fields are filled before updateTrackInfoViews runs and dialog 2 opens.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio455131$18(Audio455131 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
