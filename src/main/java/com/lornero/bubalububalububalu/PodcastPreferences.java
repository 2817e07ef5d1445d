package com.lornero.bubalububalububalu;

import android.content.Context;
import android.preference.PreferenceManager;

/** The podcast settings, in the default SharedPreferences. */
public final class PodcastPreferences {
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() { }

    /** The stored player type; STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
