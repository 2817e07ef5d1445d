/*
 * Runnable that opens dialog 2 for one AudioItem, using only its title and description and empty
 * strings for the other fields.
 */
package com.lornero.bubalububalububalu;

final class Audio455134$18
	implements Runnable
{
	final AudioItem audioItem;

	final Audio455134 outer;

	Audio455134$18(Audio455134 outerAudio455134, AudioItem audioItem)
	{
		outer = outerAudio455134;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.resetTrackInfoScroll();
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		// Views are refreshed only after every field is set, before dialog 2 opens.
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
