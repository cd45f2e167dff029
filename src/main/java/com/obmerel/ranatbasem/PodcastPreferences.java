package com.obmerel.ranatbasem;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Playback preferences shared by the audio screens.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * Returns the stored player type, or STREAM when none is stored.
     */
    public static PlayerType getPlayerType( Context context ) {
        SharedPreferences sp = context.getSharedPreferences( "com.obmerel.ranatbasem.PodcastPreferences", Context.MODE_PRIVATE );
        return PlayerType.valueOf( sp.getString( "PLAYER_TYPE", PlayerType.STREAM.name() ) );
    }
}
