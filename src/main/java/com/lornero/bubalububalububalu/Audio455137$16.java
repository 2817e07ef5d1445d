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
	public final void onResponse(String text, int errorCode) {
    	// Only error codes -3 and -1 keep the text in lastBadHtml. Other errors are dropped.
    	if (errorCode == -3 
    			|| errorCode == -1) {
    		audio.lastBadHtml = text;
    	}
	}

}
