package com.SoldeDex.andapps17;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The settings screen. It stores the player mode in the default shared preferences.
 */
public class PodcastPreferences extends PreferenceActivity {

    /**
     * Key in the default shared preferences under which the settings screen keeps the mode.
     */
    private static final String PLAYER_MODE = "player_mode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /**
     * @return the chosen player mode, STREAM until one is chosen
     */
    public static PlayerMode getPlayerMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(PLAYER_MODE, PlayerMode.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored string is not a PlayerMode
        // constant name.
        return PlayerMode.valueOf(mode);
    }
}
