/*
 * Removes dialog 3 from the owner and shows a long toast saying track info could not be fetched.
 */
package com.lornero.bubalububalububalu;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio455136 owner;
	
	TrackInfoErrorTask(Audio455136 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
