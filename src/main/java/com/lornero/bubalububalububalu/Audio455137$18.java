/*
 * Shows dialog 2 with only the item's title and description, with artist, album, year and
 * shoutcast blanked, after removing dialog 3.
 */
package com.lornero.bubalububalububalu;

final class Audio455137$18 implements Runnable {
	final Audio455137 audio;
	final AudioItem item;
	Audio455137$18(Audio455137 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.resetTrackInfoScroll();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
        audio.showDialog(2);			
	}
}
