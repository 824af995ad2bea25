package com.galribex.azanaudiomp3;

import android.content.Context;

/**
 * Player settings of the app.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The app has no player setting: its only player type is STREAM.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
