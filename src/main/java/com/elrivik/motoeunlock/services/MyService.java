/*
 * Keeps the screen-lock and volume-unlock features running in the background, each switched on or
 * off by a boolean preference. A looping blank audio track is kept playing for volume unlock. A
 * foreground notification opens NotificationLockActivity. Accelerometer readings lock the screen
 * when the device turns face down. onStartCommand reads the preferences and starts or stops each
 * feature, and the inner ScreenOnOff receiver re-reads them on every screen-off and screen-on
 * broadcast to pause the sensor and swap the player. The receiver, sensor, player and last
 * orientation are shared state, which stopMyService and onDestroy tear down.
 */
package com.elrivik.motoeunlock.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.elrivik.motoeunlock.NotificationLockActivity;
import com.elrivik.motoeunlock.R;
import com.elrivik.motoeunlock.ScreenLockUtility;
import com.elrivik.motoeunlock.Utility;
import com.elrivik.motoeunlock.receivers.ReRegisterServiceReceiver;

public class MyService extends Service implements SensorEventListener {
    private static final int NOTIFICATION_ID=20;

    private BroadcastReceiver mReceiver;
    private SensorManager mSensorManager;
    private Sensor mGravitySensor;
    private MediaPlayer mediaPlayer;

    /**
     * Last orientation reported by the accelerometer, so that only a change of orientation acts.
     * It starts false, so the first face-down reading locks.
     */
    private boolean mFacingDown;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Utility.log("Starting service");
        // Registered before the preferences are checked. The null guard in
        // registerScreenOnOffReceiver keeps repeated start commands from registering a second
        // receiver.
        registerScreenOnOffReceiver();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        boolean isVolumeUnlockEnabled = settings.getBoolean(getApplication().getResources().getString(R.string.pref_volume_unlock_key), false);
        boolean isNotificationLockEnabled = settings.getBoolean(getApplication().getResources().getString(R.string.pref_notification_lock_key), false);
        boolean isSensorLockEnabled = settings.getBoolean(getApplication().getResources().getString(R.string.pref_flip_lock_key), false);
        boolean autoOnOffEnabled = settings.getBoolean(getApplication().getResources().getString(R.string.pref_auto_on_off_key), false);


        // The intent is null when the system restarts a sticky service, so the stop extra is only
        // read from intents that were actually sent.
        if (intent != null) {
            boolean isStop = intent.getBooleanExtra("isStop", false);
            // A stop request is obeyed only while auto on/off is enabled; otherwise the service
            // carries on as a normal start.
            if (autoOnOffEnabled && isStop) {
                Utility.log("stopping service from alarm");
                stopMyService();
                return START_NOT_STICKY;
            }
        }

        if (!autoOnOffEnabled) {
            Utility.log("cancelling alarms from service");
            Utility.stopAlarms(getApplication());
        }

        // With none of the three features enabled, everything is torn down. START_NOT_STICKY keeps
        // the system from recreating the service.
        if (!isVolumeUnlockEnabled && !isNotificationLockEnabled && !isSensorLockEnabled) {
            stopMyService();
            return START_NOT_STICKY;
        }
        if (isVolumeUnlockEnabled) {
            startMediaPlayer();
        } else {
            stopMediaPlayer();
        }

        if (isNotificationLockEnabled) {
            Utility.log("inside Notification service if part");
            Intent notificationIntent = new Intent(this, NotificationLockActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            Notification notification = new Notification.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.notification_text)).setSmallIcon(R.drawable.screen_lock)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent).build();
            // The fixed id lets the else branch and stopMyService remove this same notification
            // with stopForeground(true).
            startForeground(NOTIFICATION_ID, notification);

        } else {
            Utility.log("inside Notification service else part");
            stopForeground(true);
        }

        if (isSensorLockEnabled) {
            registerFlipSensor(isVolumeUnlockEnabled);
        } else {
            flipSensorUnregister();
        }

        Utility.log("Starting service as sticky");
        return START_STICKY;


    }

    private void stopMyService() {
        stopForeground(true);
        unRegisterScreenOnOffReceiver();
        flipSensorUnregister();
        stopMediaPlayer();
        Utility.log("Starting service as non sticky");
        stopSelf();
    }

    @Override
    public void onDestroy() {
        unRegisterScreenOnOffReceiver();
        flipSensorUnregister();
        stopMediaPlayer();
        super.onDestroy();
    }

    private void registerFlipSensor(boolean isVolumeUnlockEnabled) {
        Utility.log("in ScreenOnOff sensor lock enabled");
        mSensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
        mGravitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);


        Utility.log("Flip Service starting service");

        if (mGravitySensor == null) {
            Utility.log("Flip Service no sensor");
            Toast.makeText(this.getApplicationContext(), getString(R.string.sensor_not_available), Toast.LENGTH_SHORT).show();
        } else {

            mSensorManager.registerListener(this, mGravitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // The player is also stopped here, on every screen-on, when volume unlock is off.
        if (!isVolumeUnlockEnabled)
            stopMediaPlayer();

    }

    private void flipSensorUnregister() {
        // mSensorManager is kept for later registrations. Clearing mGravitySensor makes
        // onSensorChanged's identity check reject any event still delivered.
        if (mSensorManager != null)
            mSensorManager.unregisterListener(this, mGravitySensor);
        mGravitySensor = null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Utility.log("On task removed reregistering with broadcast");
        // Sends an explicit broadcast to ReRegisterServiceReceiver before the screen receiver is
        // dropped.
        Intent reRegisterService = new Intent(getApplicationContext(), ReRegisterServiceReceiver.class);
        sendBroadcast(reRegisterService);
        unRegisterScreenOnOffReceiver();
        super.onTaskRemoved(rootIntent);
    }

    private void registerScreenOnOffReceiver() {

        Utility.log("Registering ...");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        if (mReceiver == null) {
            mReceiver = new ScreenOnOff();
            registerReceiver(mReceiver, filter);
        }
    }

    private void unRegisterScreenOnOffReceiver() {
        Utility.log("Unregistering receiver");
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    public class ScreenOnOff extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyService.this.getApplicationContext());
            boolean isVolumeUnlockEnabled = settings.getBoolean(getApplication().getResources().getString(R.string.pref_volume_unlock_key), false);

            // While the screen is off the sensor is released, so no lock fires. The silent track
            // is started only if volume unlock is on.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Utility.log("in ScreenOnOff turning off");
                flipSensorUnregister();
                if (isVolumeUnlockEnabled)
                    startMediaPlayer();
                else
                    stopMediaPlayer();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Utility.log("in ScreenOnOff turning on");

                // On screen-on the silent track is stopped. The flip sensor is then registered or
                // released to match the current preference.
                if (isVolumeUnlockEnabled)
                    stopMediaPlayer();

                boolean isSensorLockEnabled = settings.getBoolean(getApplication().getResources().getString(R.string.pref_flip_lock_key), false);
                if (isSensorLockEnabled) {
                    registerFlipSensor(isVolumeUnlockEnabled);

                } else {
                    flipSensorUnregister();
                }

            }
        }
    }

    private void startMediaPlayer() {
        Utility.log("startMediaplayer");
        // The player is created once and reused. MediaPlayer.create can return null, in which case
        // nothing plays and the null checks below skip every call.
        if (mediaPlayer == null) {

            mediaPlayer = MediaPlayer.create(getApplication(), R.raw.blank_audio);
            if (mediaPlayer != null) {
                mediaPlayer.setLooping(true);

                // The partial wake lock and looping keep the CPU awake and playback going while
                // the screen is off.
                mediaPlayer.setWakeMode(getApplication(), PowerManager.PARTIAL_WAKE_LOCK);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
        }
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    private void stopMediaPlayer() {
        if (mediaPlayer != null) {
            Utility.log("stopMediaplayer");
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            // Released and cleared because a stopped MediaPlayer cannot start again without
            // preparing. The next startMediaPlayer call therefore builds a fresh one.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {


        // Events for any other sensor, or arriving after flipSensorUnregister cleared the field,
        // are ignored.
        if (event.sensor == mGravitySensor) {
            // z-axis acceleration close to -g means the screen is facing down
            boolean facingDown = event.values[2] < -9.316318F;
            // Only transitions act. For example, readings with z at 9.8 and then -9.8 go from
            // false to true and lock once. A further -9.8 does nothing. Turning back up only
            // resets the flag, so the next flip down locks again.
            if (facingDown != mFacingDown) {

                ScreenLockUtility screenLockUtility = new ScreenLockUtility();
                if (facingDown) {
                    screenLockUtility.lockScreen(this.getApplicationContext());
                }

                mFacingDown = facingDown;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
