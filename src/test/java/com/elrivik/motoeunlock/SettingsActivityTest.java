/*
 * Robolectric test that drives SettingsActivity as a user would. It checks that the activity is
 * the launcher entry, that opening it starts MyService, and that preferences changed through its
 * list restart the service and reschedule the alarms. The turn-off time is stored before opening,
 * so setting only the turn-on time completes the pair and gives a start alarm.
 */
package com.elrivik.motoeunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Taps the row of the preference with the given key. */
    private void tap(SettingsActivity activity, int key) {
        ListView list = activity.getListView();
        // Rows are matched to the preference object by identity.
        Object preference = activity.findPreference(app.getString(key));
        for (int i = 0; i < list.getCount(); i++) {
            // The click passes the row index as both position and id. PreferenceActivity then
            // toggles a two-state preference or opens an edit dialog.
            if (list.getItemAtPosition(i) == preference) list.performItemClick(null, i, i);
        }
        // Idling lets the change listener run, and with it the service start and the alarm
        // changes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openingStartsTheServiceAndChangesTakeEffect() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_turn_off_key), "22:00").commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SettingsActivity.class.getName(), launch.getComponent().getClassName());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, launch).setup().get();
        MyServiceTest.assertServiceStarted(app);

        tap(activity, R.string.pref_auto_on_off_key);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.pref_auto_on_off_key), false));
        MyServiceTest.assertServiceStarted(app);

        tap(activity, R.string.pref_turn_on_key);
        ((EditTextPreference) activity.findPreference(app.getString(R.string.pref_turn_on_key))).getEditText().setText("7:30");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MyServiceTest.assertServiceStarted(app);

        Calendar start = Calendar.getInstance();
        // The start alarm, request code 100, must now fire at 7:30.
        start.setTimeInMillis(UtilityTest.alarmAt(100));
        assertEquals("7:30", UtilityTest.time(start));
    }
}
