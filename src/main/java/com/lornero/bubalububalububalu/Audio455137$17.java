/*
 * Fills the activity's track info fields from a TrackInfo result, refreshes the views, then
 * removes dialog 3 and shows dialog 2.
 */
package com.lornero.bubalububalububalu;

final class Audio455137$17 implements TrackInfoCallbackListener {
	final Audio455137 audio;
	final AudioItem item;
	Audio455137$17(Audio455137 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blanked and only the
		// item's title and description filled.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.resetTrackInfoScroll();
        audio.showDialog(2);
	}
}
