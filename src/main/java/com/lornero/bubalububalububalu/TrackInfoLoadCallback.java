/*
 * Fills the owner's track-info fields once info arrives: title and description always come from
 * the item, while artist, album and year come from trackInfo, or are blanked when it is null. It
 * then shows dialog 2.
 */
package com.lornero.bubalububalububalu;

final class TrackInfoLoadCallback implements TrackInfoCallbackListener {
	final Audio455136 owner;
	final AudioItem item;
	
	TrackInfoLoadCallback(Audio455136 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		// Here the scroll is reset after the views are updated, while ShowTrackInfoTask resets it
		// first.
		owner.resetTrackInfoScroll();
		owner.showDialog(2);
	}
}
