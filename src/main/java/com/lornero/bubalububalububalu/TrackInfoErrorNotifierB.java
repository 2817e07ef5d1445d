/*
 * When run, removes dialog id 3 from its Audio454952 owner and shows a long toast reporting that
 * track info was unavailable.
 */
package com.lornero.bubalububalububalu;

import android.widget.Toast;

final class TrackInfoErrorNotifierB
implements Runnable {
	final Audio454952 owner;

	TrackInfoErrorNotifierB(final Audio454952 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(
			owner,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
