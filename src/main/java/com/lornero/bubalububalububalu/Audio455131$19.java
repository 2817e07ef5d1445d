/*
 * Removes dialog 3 and shows a long toast saying that the track info could not be fetched.
 */
package com.lornero.bubalububalububalu;

import android.widget.Toast;

final class Audio455131$19
    implements Runnable
{

    final Audio455131 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio455131$19(Audio455131 owner)
    {
        this.owner = owner;
    }
}
