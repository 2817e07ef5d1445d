package com.lornero.bubalububalububalu;

final class Audio455137$16 implements RemoteInfoTask.TrackSelectionListener {
	final Audio455137 audio;
	final AudioItem item;
	Audio455137$16(Audio455137 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onResult(AudioError result) {
		audio.showTrackInfo(item, result);
	}
	@Override
	public final void onResponse(String uri, int code) {
    	// Only CONNECTION_FAILED and NO_DATA keep the uri in lastBadHtml. Other errors are dropped.
    	if (code == RemoteInfoTask.CONNECTION_FAILED 
    			|| code == RemoteInfoTask.NO_DATA) {
    		audio.lastBadHtml = uri;
    	}
	}

}
