package com.lornero.bubalububalububalu;

final class TrackSelectionCallback implements RemoteInfoTask.TrackSelectionListener {
	final Audio455136 owner;
	final AudioItem item;
	
	TrackSelectionCallback(Audio455136 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResponse(String uri, int code) {
		// Only CONNECTION_FAILED and NO_DATA keep the looked-up uri in lastBadHtml. All other
		// codes are ignored here.
		if (code == RemoteInfoTask.CONNECTION_FAILED || code == RemoteInfoTask.NO_DATA)
			owner.lastBadHtml = uri;
	}
	
	@Override
	public final void onResult(AudioError info) {
		owner.showTrackInfo(item, info);
	}
}
