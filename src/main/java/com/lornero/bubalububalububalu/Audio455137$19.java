/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.lornero.bubalububalububalu;

import android.widget.Toast;

final class Audio455137$19 implements Runnable {
	final Audio455137 audio;
	Audio455137$19(Audio455137 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
