/*
 * Robolectric tests of Utility's alarm scheduling, along with helpers the other test classes
 * share. The helpers write the auto on/off switch and the times into the default shared
 * preferences, find scheduled alarms by the request code of their PendingIntent, and format a
 * Calendar as "H:M" time text. Each test writes the preferences, calls Utility.noChange, and then
 * reads what the shadow AlarmManager holds.
 */
package com.elrivik.motoeunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /** The alarm with the given request code (100 start, 200 stop), or null. */
    static ShadowAlarmManager.ScheduledAlarm alarm(int requestCode) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            // Only the request code tells the start alarm from the stop alarm, since both are
            // looked up among all scheduled alarms.
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) return alarm;
        }
        return null;
    }

    /** When the alarm with the given request code fires, or null. */
    static Long alarmAt(int requestCode) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(requestCode);
        return alarm == null ? null : alarm.triggerAtTime;
    }

    static void setTimes(Application app, boolean autoOnOff, String on, String off) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_auto_on_off_key), autoOnOff)
                .putString(app.getString(R.string.pref_turn_on_key), on)
                .putString(app.getString(R.string.pref_turn_off_key), off).commit();
    }

    static String time(Calendar at) {
        // Numbers are not zero padded: 7:05 becomes "7:5" and 8:00 becomes "8:0". So results are
        // compared only against strings built here or against times such as "7:30" that need no
        // padding.
        return at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE);
    }

    static String time(int minutesFromNow) {
        Calendar at = Calendar.getInstance();
        // A negative count gives a time that has already passed, and the result may fall on
        // another day.
        at.add(Calendar.MINUTE, minutesFromNow);
        return time(at);
    }

    /** The alarm falls on the given "H:M" within the next day: today when still ahead, else tomorrow. */
    private static void assertNextAt(String time, Long at) {
        long now = System.currentTimeMillis();
        assertNotNull(at);
        // The trigger must be after now and at most one day ahead, so it is the next time the
        // clock shows that value.
        assertTrue(at > now && at <= now + AlarmManager.INTERVAL_DAY);
        Calendar alarm = Calendar.getInstance();
        alarm.setTimeInMillis(at);
        assertEquals(time, time(alarm));
    }

    @Test
    public void alarmsAreSetForTheNextTimeTheClockShowsEachTime() {
        // The ahead time must fall today and the past time tomorrow. At 10:00 with 2 minutes, for
        // example, "10:2" is today and "9:58" is tomorrow. The loop checks both a small and a
        // large offset.
        for (int minutes : new int[]{2, 60}) {
            String ahead = time(minutes);
            String past = time(-minutes);
            setTimes(app, true, ahead, past);
            Utility.noChange(app);
            assertNextAt(ahead, alarmAt(100));
            assertNextAt(past, alarmAt(200));
        }
    }

    @Test
    public void unsetOrIdenticalTimesAndAutoOnOffOffSetNoAlarm() {
        // With auto on/off off, valid times still set no alarm.
        setTimes(app, false, "8:00", "22:00");
        Utility.noChange(app);
        assertTrue(alarms().isEmpty());
        // An empty time, a time without a colon ("800") and a turn-on time equal to the turn-off
        // time must each leave no alarm. The value is also the assertion message, so a failure
        // names the case.
        for (String on : new String[]{"", "800", "22:00"}) {
            setTimes(app, true, on, "22:00");
            Utility.noChange(app);
            assertTrue(on, alarms().isEmpty());
        }
        // A valid, distinct pair with the switch on gives both alarms.
        setTimes(app, true, "8:00", "22:00");
        Utility.noChange(app);
        assertEquals(2, alarms().size());
    }
}
