/*
 * When run on an Audio454952 owner, closes dialog id 3 and opens dialog id 2 with the item's title
 * and description. Artist, album, year and shoutcast are blanked, and the scroll is reset first.
 */
package com.lornero.bubalububalububalu;

final class TrackInfoUpdaterB
implements Runnable {
	final Audio454952 owner;

	final AudioItem item;

	TrackInfoUpdaterB(final Audio454952 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.resetTrackInfoScroll();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
