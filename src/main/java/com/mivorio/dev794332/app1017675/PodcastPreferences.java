package com.mivorio.dev794332.app1017675;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The podcast playback preference the screens read when they start. It is kept with the screens'
 * shuffle and repeat modes, as an enum name() string.
 */
public class PodcastPreferences {
    private static final String PLAYER_PREFS = "com.mivorio.dev794332.app1017675.AudioActivity";
    private static final String PLAYER_TYPE_PREF = "PLAYER_TYPE";

    /**
     * The stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PLAYER_PREFS, Context.MODE_PRIVATE);
        return PlayerType.valueOf(prefs.getString(PLAYER_TYPE_PREF, PlayerType.STREAM.name()));
    }
}
