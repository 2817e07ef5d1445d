/*
 * Fills the owner's track-info fields once a track lookup answers: title and description come from
 * the item, artist, album and year from the result, and then the views are refreshed and dialog 2
 * is shown.
 */
package com.lornero.bubalububalububalu;

final class Audio455131$17
    implements TrackInfoCallbackListener
{

    final Audio455131 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so no values from an earlier track remain.
        if (null != trackInfo)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoScroll();
        owner.showDialog(2);
    }

    Audio455131$17(Audio455131 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
