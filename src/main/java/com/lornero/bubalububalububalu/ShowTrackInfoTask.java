/*
 * Fills the owner's track-info fields from the AudioItem alone, blanking artist, album, year and
 * shoutcast, then removes dialog 3 and shows dialog 2.
 */
package com.lornero.bubalububalububalu;

final class ShowTrackInfoTask implements Runnable {
	final Audio455136 owner;
	final AudioItem item;
	
	ShowTrackInfoTask(Audio455136 owner, AudioItem item)
	{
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
		// The views are refreshed before the dialog is shown.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
