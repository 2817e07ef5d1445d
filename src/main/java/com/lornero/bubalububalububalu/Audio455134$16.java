/*
 * Listener for one AudioItem's RemoteInfoTask lookup: onResult hands the item and any error to the
 * outer object's showTrackInfo, and onResponse may store the failed uri in its lastBadHtml field.
 */
package com.lornero.bubalububalububalu;

final class Audio455134$16
	implements RemoteInfoTask.TrackSelectionListener
{
	final AudioItem audioItem;

	final Audio455134 outer;

	Audio455134$16(Audio455134 outerAudio455134, AudioItem audioItem)
	{
		outer = outerAudio455134;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(AudioError audioError)
	{
		outer.showTrackInfo(audioItem, audioError);
	}

	@Override
	public final void onResponse(String uri, int code)
	{
		// Only CONNECTION_FAILED and NO_DATA keep the failed uri. Other codes are ignored.
		if(code == RemoteInfoTask.CONNECTION_FAILED || code == RemoteInfoTask.NO_DATA)
			outer.lastBadHtml = uri;
	}
}
