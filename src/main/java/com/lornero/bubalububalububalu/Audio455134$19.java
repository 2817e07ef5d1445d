/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.lornero.bubalububalububalu;

import android.widget.Toast;

final class Audio455134$19
	implements Runnable
{
	final Audio455134 outer;

	Audio455134$19(Audio455134 outerAudio455134)
	{
		outer = outerAudio455134;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
