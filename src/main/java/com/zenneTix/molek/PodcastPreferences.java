/*
 * Reads the player type from a private preferences file named after this class, matching the
 * stored name against the PlayerType constants.
 */
package com.zenneTix.molek;

import android.content.Context;

/**
 * Playback settings stored in the app's default preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when none or an unknown one is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.zenneTix.molek.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // Matching by a loop instead of valueOf lets an unknown stored name fall through to STREAM
        // instead of throwing.
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
