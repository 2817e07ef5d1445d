/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.lornero.bubalububalububalu;

import android.widget.Toast;

final class ToastErrorRunnable
        implements Runnable
{
    ToastErrorRunnable(final Audio454942 activity)
    {
        this.outer = activity;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    final Audio454942 outer;
}
