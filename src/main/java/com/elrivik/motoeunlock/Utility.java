/*
 * Schedules and cancels the daily start and stop alarms that send broadcasts to
 * AlarmStartStopBroadcast, using the "HH:MM" strings kept in the default shared preferences. The
 * public entry points noChange, startTimeChange and stopTimeChange first check the pair of times.
 * They then cancel both alarms through stopAlarms and set each one again, and each set step does
 * nothing unless the auto on/off preference is true. On Android M and above each alarm is a
 * one-shot exact alarm, so the receiver calls reScheduleStartAlarm or reScheduleStopAlarm when it
 * fires to book the next day's alarm. Below M a single repeating alarm with a one-day interval is
 * used instead.
 */
package com.elrivik.motoeunlock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.elrivik.motoeunlock.receivers.AlarmStartStopBroadcast;

import java.util.Calendar;

public class Utility {

    /**
     * Request codes that keep the start and stop PendingIntents apart; intent matching ignores
     * extras, so one alarm must use the same code when it is set, rescheduled and cancelled.
     */
    private static final int ALARM_START_CODE = 100;
    private static final int ALARM_STOP_CODE = 200;

    /**
     * Sets the start alarm at the next time the clock reaches onTime. It does nothing when auto
     * on/off is off, and shows a toast when onTime has no parsable hour and minute.
     */
    private static void alarmOnMyService(Context context, String onTime) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmStartStopBroadcast.class);
        intent.putExtra("isStart", true);
        // Built the same way as in cancelOnMyService and reScheduleStartAlarm, so all three
        // address one PendingIntent.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, ALARM_START_CODE, intent, 0);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean isAutoOnOffEnabled = settings.getBoolean(context.getResources().getString(R.string.pref_auto_on_off_key), false);

        if (isAutoOnOffEnabled) {
            if (getPrefHourMinute(onTime, true) != -1 && getPrefHourMinute(onTime, false) != -1) {
                // Today's date with the chosen hour and minute; seconds and milliseconds keep
                // their current values.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.set(Calendar.HOUR_OF_DAY, getPrefHourMinute(onTime, true));
                calendar.set(Calendar.MINUTE, getPrefHourMinute(onTime, false));
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    Calendar current = Calendar.getInstance();
                    int calHour = current.getTime().getHours();
                    int calMinuetes = current.getTime().getMinutes();
                    long alarmTime = calendar.getTimeInMillis();
                    // Moves the alarm to tomorrow when the current clock time is at or past the
                    // chosen time. For onTime 07:30, at 08:10 the hour is already past, and at
                    // 07:45 the hour matches and 45 >= 30, so both add one day; at 06:00 it stays
                    // today.
                    if (calHour >= getPrefHourMinute(onTime, true)) {
                        if (calHour == getPrefHourMinute(onTime, true)) {
                            if (calMinuetes >= getPrefHourMinute(onTime, false)) {
                                alarmTime += AlarmManager.INTERVAL_DAY;
                            }
                        } else {
                            alarmTime += AlarmManager.INTERVAL_DAY;
                        }
                    }
                    // One-shot exact alarm that also fires while the device is idle;
                    // AlarmStartStopBroadcast books the next one through reScheduleStartAlarm.
                    alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, alarmIntent);
                } else {
                    // A start time already past today begins tomorrow, then repeats once a day.
                    if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
                }
            } else {
                Toast.makeText(context, "Unable to add start Alarm", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Cancels the start alarm, whichever branch set it, by rebuilding the matching PendingIntent.
     */
    private static void cancelOnMyService(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmStartStopBroadcast.class);
        intent.putExtra("isStart", true);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, ALARM_START_CODE, intent, 0);
        alarmMgr.cancel(alarmIntent);
    }

    /**
     * Stop-alarm counterpart of alarmOnMyService, using the isStop extra and ALARM_STOP_CODE, with
     * the same preference check, day roll-over and toast on an unparsable time.
     */
    private static void alarmOffMyService(Context context, String offTime) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean isAutoOnOffEnabled = settings.getBoolean(context.getResources().getString(R.string.pref_auto_on_off_key), false);

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmStartStopBroadcast.class);
        intent.putExtra("isStop", true);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, ALARM_STOP_CODE, intent, 0);
        if (isAutoOnOffEnabled) {
            // see if there are valid hours and minutes
            if (getPrefHourMinute(offTime, true) != -1 && getPrefHourMinute(offTime, false) != -1) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.set(Calendar.HOUR_OF_DAY, getPrefHourMinute(offTime, true));
                calendar.set(Calendar.MINUTE, getPrefHourMinute(offTime, false));
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    Calendar current = Calendar.getInstance();
                    int calHour = current.getTime().getHours();
                    int calMinuetes = current.getTime().getMinutes();
                    long alarmTime = calendar.getTimeInMillis();
                    // Same roll-over rule as the start alarm: an off time already reached today,
                    // comparing hour and then minute, is set for tomorrow.
                    if (calHour >= getPrefHourMinute(offTime, true)) {
                        if (calHour == getPrefHourMinute(offTime, true)) {
                            if (calMinuetes >= getPrefHourMinute(offTime, false)) {
                                alarmTime += AlarmManager.INTERVAL_DAY;
                            }
                        } else {
                            alarmTime += AlarmManager.INTERVAL_DAY;
                        }
                    }
                    alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, alarmIntent);
                } else {
                    // Below M the first run goes to tomorrow when today's time has passed, then
                    // repeats daily.
                    if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
                }
            } else {
                Toast.makeText(context, "Unable to add stop Alarm", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Cancels the stop alarm; ALARM_STOP_CODE must match the code alarmOffMyService used.
     */
    private static void cancelOffMyService(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmStartStopBroadcast.class);
        intent.putExtra("isStop", true);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, ALARM_STOP_CODE, intent, 0);
        alarmMgr.cancel(alarmIntent);
    }


    /**
     * Returns the hour (the part before the colon) or the minute (the part after it) of a string
     * such as "07:30". It returns -1 when input is empty or has no colon, as with the "invalid"
     * default of the preference getters. A part that is not a whole number, or a missing minute as
     * in "07:", throws, and the values are not range-checked.
     */
    private static int getPrefHourMinute(String input, boolean isHour) {
        int ret = -1;
        if (!TextUtils.isEmpty(input) && input.contains(":")) {
            String[] split = input.split(":");
            if (isHour) {
                ret = Integer.parseInt(split[0].trim());
            } else {
                ret = Integer.parseInt(split[1].trim());
            }
        }
        return ret;
    }

    /**
     * False when any of the four parts is -1 or when the two times are identical (same hour and
     * minute), otherwise true.
     */
    private static boolean isStartStopTimeValid(String onTime, String offTime) {
        boolean ret = true;
        int onHour = getPrefHourMinute(onTime, true);
        int onMinute = getPrefHourMinute(onTime, false);
        int offHour = getPrefHourMinute(offTime, true);
        int offMinute = getPrefHourMinute(offTime, false);
        if (onHour == -1 || onMinute == -1 || offHour == -1 || offMinute == -1) { // -1 means not set
            log("invalid start stop time");
            ret = false;
        } else if (offHour == onHour && offMinute == onMinute) {
            log("invalid start stop time");
            ret = false;
        } else {
            log("valid start stop time");
        }
        return ret;
    }


    /**
     * Cancels both alarms; the setters call it before booking new ones, so a changed time leaves
     * no old alarm pending.
     */
    public static void stopAlarms(Context context) {
        log("Stopping alarms");
        cancelOnMyService(context);
        cancelOffMyService(context);
    }

    /**
     * Re-registers both alarms from the saved times. When the pair fails isStartStopTimeValid,
     * nothing is cancelled or set.
     */
    public static void noChange(Context context) {
        if (isStartStopTimeValid(getPrefStartTime(context), getPrefStopTime(context))) {
            stopAlarms(context);
            alarmOnMyService(context, getPrefStartTime(context));
            alarmOffMyService(context, getPrefStopTime(context));
        }
    }

    /**
     * Takes the new start time as an argument instead of reading it from preferences, and pairs it
     * with the saved stop time for both the check and the alarms.
     */
    public static void startTimeChange(Context context, String onTime) {
        if (isStartStopTimeValid(onTime, getPrefStopTime(context))) {
            stopAlarms(context);
            alarmOnMyService(context, onTime);
            alarmOffMyService(context, getPrefStopTime(context));
        }
    }

    /**
     * Takes the new stop time as an argument and pairs it with the saved start time.
     */
    public static void stopTimeChange(Context context, String offTime) {
        if (isStartStopTimeValid(getPrefStartTime(context), offTime)) {
            stopAlarms(context);
            alarmOnMyService(context, getPrefStartTime(context));
            alarmOffMyService(context, offTime);
        }
    }

    /**
     * Saved start time string, or "invalid" when unset, which getPrefHourMinute turns into -1.
     */
    private static String getPrefStartTime(Context context) {
        SharedPreferences settings;
        settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return settings.getString(context.getResources().getString(R.string.pref_turn_on_key), "invalid");
    }

    /**
     * Saved stop time string, or "invalid" when unset.
     */
    private static String getPrefStopTime(Context context) {
        SharedPreferences settings;
        settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return settings.getString(context.getResources().getString(R.string.pref_turn_off_key), "invalid");
    }


    public static void log(String txt) {
        boolean debug = false; // set debug to true to print logs
        if (debug) {
            System.out.println("*************** " + txt);
        }
    }


    // this function will re-register the alarm for marshmellow and above, as it is done inexact by android OS
// for this application to work properly it needs precise registration
    public static void reScheduleStartAlarm(Context context) {
        // Same PendingIntent as alarmOnMyService, so the new alarm replaces the one that just
        // fired.
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmStartStopBroadcast.class);
        intent.putExtra("isStart", true);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, ALARM_START_CODE, intent, 0);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean isAutoOnOffEnabled = settings.getBoolean(context.getResources().getString(R.string.pref_auto_on_off_key), false);

        if (isAutoOnOffEnabled) {
            String onTime = getPrefStartTime(context);
            if (getPrefHourMinute(onTime, true) != -1 && getPrefHourMinute(onTime, false) != -1) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.set(Calendar.HOUR_OF_DAY, getPrefHourMinute(onTime, true));
                calendar.set(Calendar.MINUTE, getPrefHourMinute(onTime, false));

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    // Runs when the start alarm fires, so today's start time plus one day gives
                    // the next run. Below M nothing is set, because the repeating alarm already
                    // covers the next day.
                    alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY, alarmIntent);
                }
            }
        }
    }

    // this function will re-register the alarm for marshmellow and above, as it is done inexact by android OS
// for this application to work properly it needs precise registration
    public static void reScheduleStopAlarm(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean isAutoOnOffEnabled = settings.getBoolean(context.getResources().getString(R.string.pref_auto_on_off_key), false);

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmStartStopBroadcast.class);
        intent.putExtra("isStop", true);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, ALARM_STOP_CODE, intent, 0);
        if (isAutoOnOffEnabled) {
            String offTime = getPrefStopTime(context);
            // see if there are valid hours and minutes
            if (getPrefHourMinute(offTime, true) != -1 && getPrefHourMinute(offTime, false) != -1) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.set(Calendar.HOUR_OF_DAY, getPrefHourMinute(offTime, true));
                calendar.set(Calendar.MINUTE, getPrefHourMinute(offTime, false));
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    // Today's stop time plus one day, booked when the stop alarm fires; below M
                    // setRepeating already handles the next day.
                    alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY, alarmIntent);
                }
            }
        }

    }


}
