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
	public final void onResponse(String errorString, int httpErrorCode) {
		// Only codes -3 and -1 keep the error text in lastBadHtml. All other codes are ignored
		// here.
		if (httpErrorCode == -3 || httpErrorCode == -1)
			owner.lastBadHtml = errorString;
	}
	
	@Override
	public final void onResult(AudioError displayError) {
		owner.showTrackInfo(item, displayError);
	}
}
