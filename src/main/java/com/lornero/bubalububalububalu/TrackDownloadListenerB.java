package com.lornero.bubalububalububalu;

/**
 * Passes the outcome of a track lookup to the owning Audio454952, which shows either the track
 * info or the error.
 */
final class TrackDownloadListenerB
implements RemoteInfoTask.TrackSelectionListener {
	final Audio454952 owner;
	final AudioItem item;

	TrackDownloadListenerB(final Audio454952 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final AudioError error) {
		owner.showTrackInfo(item, error);
	}

	@Override
	public final void onResponse(final String uri, int code) {
		// Only the uris of lookups that failed with CONNECTION_FAILED or NO_DATA are kept
		switch(code) {
			case RemoteInfoTask.CONNECTION_FAILED:
			case RemoteInfoTask.NO_DATA:
				// Any other code leaves the owner's earlier lastBadHtml in place.
				owner.lastBadHtml = uri;
				break;
		}
	}
}
