/*
 * Handles a finished lookup for an Audio454952 owner: removes dialog id 3, sets title and
 * description from the item, and takes artist, album and year from the result, leaving them empty
 * on null. Then it refreshes the views and shows dialog id 2.
 */
package com.lornero.bubalububalububalu;

final class TrackInfoCallbackB
implements TrackInfoCallbackListener {
	final Audio454952 owner;

	final AudioItem item;

	TrackInfoCallbackB(final Audio454952 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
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
}
