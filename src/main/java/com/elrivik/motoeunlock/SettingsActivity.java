package com.elrivik.motoeunlock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.elrivik.motoeunlock.services.MyService;

/**
 * The app's start: the features and the auto on/off times. Opening it starts MyService, and every
 * saved change starts it again so it takes the new settings; a changed time or auto on/off switch
 * sets the alarms again.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        startService(new Intent(this, MyService.class));
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences settings, String key) {
        if (key.equals(getString(R.string.pref_turn_on_key))) {
            Utility.startTimeChange(this, settings.getString(key, ""));
        } else if (key.equals(getString(R.string.pref_turn_off_key))) {
            Utility.stopTimeChange(this, settings.getString(key, ""));
        } else if (key.equals(getString(R.string.pref_auto_on_off_key))) {
            Utility.noChange(this);
        }
        startService(new Intent(this, MyService.class));
    }
}
