package com.lornero.bubalububalububalu;

/**
 * Passes the outcome of a track lookup to the owning Audio454950, which shows either the track
 * info or the error.
 */
final class TrackDownloadListener
implements RemoteInfoTask.TrackSelectionListener {
	final Audio454950 owner;
	final AudioItem item;

	TrackDownloadListener(final Audio454950 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final AudioError error) {
		owner.showTrackInfo(item, error);
	}

	@Override
	public final void onResponse(final String lastResponseHtml, int responseCode) {
		// Only responses with the codes -3 and -1 are kept
		switch(responseCode) {
			case -3:
			case -1:
				// Any other code leaves the owner's earlier lastResponseHtml in place.
				owner.lastBadHtml = lastResponseHtml;
				break;
		}
	}
}
