/*
 * Callback for one AudioItem that removes dialog 3, fills the outer object's track info fields
 * from the lookup's TrackInfo, refreshes the views and opens dialog 2.
 */
package com.lornero.bubalububalububalu;

final class Audio455134$17
	implements TrackInfoCallbackListener
{
	final AudioItem audioItem;

	final Audio455134 outer;

	Audio455134$17(Audio455134 outerAudio455134, AudioItem audioItem)
	{
		outer = outerAudio455134;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = audioItem.title;
		// A null trackInfo still opens the dialog, with artist, album and year set to empty
		// strings so that nothing from an earlier track remains.
		if(trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Title and description always come from the AudioItem, not from the lookup.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.resetTrackInfoScroll();
		outer.showDialog(2);
	}
}
