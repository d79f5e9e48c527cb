/*
 * Robolectric tests of the app's broadcast receivers: the start and stop alarms that
 * Utility.noChange schedules, fired through ShadowAlarmManager, and the OnStartBootCompleted
 * receiver. Alarms are found by their request code through UtilityTest helpers, and service starts
 * are checked with MyServiceTest.assertServiceStarted.
 */
package com.elrivik.motoeunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.elrivik.motoeunlock.receivers.OnStartBootCompleted;
import com.elrivik.motoeunlock.services.MyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void fire(int requestCode) {
        // Firing sends the alarm's PendingIntent to its receiver, as the system would at the
        // trigger time.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(UtilityTest.alarm(requestCode));
    }

    @Test
    public void startAlarmSetsItselfForTomorrowAndStopAlarmStopsTheService() {
        // A start time two minutes ahead is still to come today, so an alarm that lands tomorrow
        // after firing shows that the receiver moved it a day on.
        String soon = UtilityTest.time(2);
        UtilityTest.setTimes(app, true, soon, "22:00");
        Utility.noChange(app);

        fire(100);
        MyServiceTest.assertServiceStarted(app);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(UtilityTest.alarmAt(100));
        // The new alarm must be one day later at the same hour and minute. Both sides are
        // formatted by UtilityTest.time, so the seconds don't matter.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(soon, UtilityTest.time(at));

        fire(200);
        Intent started = MyServiceTest.assertServiceStarted(app);
        // The service is started with the stop alarm's intent while a feature is on, and it must
        // still stop itself.
        MyService service = MyServiceTest.startWith(app, started, R.string.pref_notification_lock_key).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void bootSetsTheAlarmsAndStartsTheServiceOnlyOnBootCompleted() {
        UtilityTest.setTimes(app, true, "7:30", "22:00");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_auto_start_key), true).commit();

        // A broadcast with another action, sent straight to the receiver, must do nothing: no
        // service start and no alarms.
        app.sendBroadcast(new Intent("android.intent.action.SCREEN_ON").setClass(app, OnStartBootCompleted.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(UtilityTest.alarms().isEmpty());

        // The real boot broadcast, with auto start and auto on/off both on, starts the service and
        // sets the start and stop alarms.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        MyServiceTest.assertServiceStarted(app);
        assertEquals(2, UtilityTest.alarms().size());
    }
}
