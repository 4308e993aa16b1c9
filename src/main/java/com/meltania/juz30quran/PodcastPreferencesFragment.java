/*
 * A preference fragment that shows the podcast and push-notification settings and keeps each list
 * preference's summary equal to its chosen entry. The change listener is registered in onResume
 * and removed in onPause, so summaries update only while the fragment is showing; onResume
 * refreshes the play-mode summary to catch changes made while it was paused.
 */
package com.meltania.juz30quran;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference modePreference;

    @Override
    public void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_prefs);
        addPreferencesFromResource(R.xml.one_signal_preferences);
        // Runs after both resources are added, so it can find the notification preferences.
        OneSignalSetup.setUp(this);
        modePreference = (ListPreference)
                findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        android.content.SharedPreferences appLocalPrefs =
                android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (appLocalPrefs != null) {
            appLocalPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Requires DEFAULT_PLAY_MODE to hold a value that matches one of its entries, because
        // getEntry returns null otherwise.
        modePreference.setSummary(
                (java.lang.CharSequence) modePreference.getEntry().toString());

        final android.content.SharedPreferences appLocalPrefs =
                android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (appLocalPrefs!=null) {
            // Set up a listener whenever a key changes
            appLocalPrefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(android.content.SharedPreferences sharedPreferences, String key) {
        // Only list preferences get a new summary, and keys of other preference types are ignored.
        @SuppressWarnings("deprecation") Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
