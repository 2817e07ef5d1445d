package com.lornero.bubalububalububalu;

import android.widget.Toast;

final class Audio455131$19
    implements Runnable
{

    final Audio455131 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio455131$19(Audio455131 audio455131)
    {
        this$0 = audio455131;
    }
}
