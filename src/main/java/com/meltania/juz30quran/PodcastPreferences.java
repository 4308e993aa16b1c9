/*
 * An activity that shows PodcastPreferencesFragment under a toolbar with an Up button, logs the
 * screen to Analytics when it starts and tells AdManager when it stops. It also offers a static
 * helper that reads the default play mode from the default shared preferences.
 */
package com.meltania.juz30quran;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Show audio preferences
 */
public class PodcastPreferences extends AppCompatActivity {
    /**
     * Returns STREAM when the key is absent. valueOf throws IllegalArgumentException if the stored
     * string is not a PlayerMode name.
     */
    public static PlayerMode getDefaultPlayMode(Context context) {
        PlayerMode mode = PlayerMode.STREAM;
        SharedPreferences appPrefs =
                android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if (appPrefs!= null) {
            String playModeStr = appPrefs.getString("DEFAULT_PLAY_MODE", PlayerMode.STREAM.name());
            mode = PlayerMode.valueOf(playModeStr);
        }
        return mode;
    }

    protected Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // A new fragment is put in on every onCreate, and replace swaps out any instance restored
        // into the container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content,new
                PodcastPreferencesFragment()).commit();
        // The layout's toolbar, if present, becomes the action bar that the settings below apply
        // to.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar!=null) {
            setSupportActionBar(toolbar);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    // Handle click in the up navigation button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home :
                // Up closes this screen with finish rather than starting a parent activity.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.logScreen(this, "Podcast Settings");
    }

    @Override
    public void onStop() {
        super.onStop();
        AdManager.onActivityStop(this);
    }
}
