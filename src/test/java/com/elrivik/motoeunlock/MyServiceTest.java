/*
 * Robolectric tests of MyService that turn features on in the default shared preferences and then
 * drive the service through broadcasts, sensor events, its notification and lifecycle calls.
 * startWith writes the preferences before the service is built, so its first start command already
 * sees them. Locking shows up as the shadow keyguard becoming locked, which happens only after
 * grantAdmin has made LockAdminReceiver active, because ScreenLockUtility.lockScreen calls lockNow
 * only then. assertServiceStarted is also used by the other test classes, and alarm checks go
 * through UtilityTest helpers.
 */
package com.elrivik.motoeunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.elrivik.motoeunlock.receivers.LockAdminReceiver;
import com.elrivik.motoeunlock.services.MyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests read the result of a lock from this keyguard's locked state instead of from
     * DevicePolicyManager.
     */
    private final KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);

    /** Turns the given features on and starts MyService with the intent, as startService would. */
    static ServiceController<MyService> startWith(Application app, Intent intent, int... featureKeys) {
        // Each key is a string resource id whose text is the preference key. It is stored as true
        // with commit, so the write is done before the service reads it.
        for (int key : featureKeys) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(key), true).commit();
        }
        // create runs onCreate, then startCommand(0, 1) runs onStartCommand with no flags and
        // start id 1.
        return Robolectric.buildService(MyService.class, intent).create().startCommand(0, 1);
    }

    static ServiceController<MyService> startWith(Application app, int... featureKeys) {
        // Used where only the features matter and no particular start intent is needed.
        return startWith(app, null, featureKeys);
    }

    /** The next service that the app started is MyService; returns the intent it was started with. */
    static Intent assertServiceStarted(Application app) {
        // A start is recorded only once the main looper has run, so the looper is idled first.
        shadowOf(Looper.getMainLooper()).idle();
        // This takes the oldest recorded start off the queue, so a second call checks the next
        // start, which is how a test sees a restart.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private void broadcast(String action) {
        // Dynamic receivers run on the main looper, so idling it delivers the broadcast before the
        // test checks what it did.
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grantAdmin() {
        // With this receiver active, ScreenLockUtility.lockScreen calls lockNow instead of opening
        // the add-admin screen.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, LockAdminReceiver.class));
    }

    @Test
    public void volumeUnlockPlaysBlankAudioWhileScreenOffAndWakesOnVolumeKey() {
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the service creates is collected here, so the test can inspect the
        // latest one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Registers the blank audio resource with a 1000 ms duration and no preparation delay, so
        // the shadow player can be prepared and started. The URI is built from the package name
        // and the raw resource id.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.blank_audio),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        startWith(app, R.string.pref_volume_unlock_key);

        // Once the screen goes off, the latest player must be started and looping.
        broadcast(Intent.ACTION_SCREEN_OFF);
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertTrue(player.isLooping());

        ShadowPowerManager power = shadowOf(app.getSystemService(PowerManager.class));
        // The screen is reported off and earlier wake locks are cleared, so any wake lock seen
        // next comes from this volume change. It must carry the tag used by
        // ScreenLockUtility.unlockScreen and still be held right after acquire(1000).
        power.setIsInteractive(false);
        ShadowPowerManager.clearWakeLocks();
        broadcast("android.media.VOLUME_CHANGED_ACTION");
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("motoeunlock:unlock", shadowOf(wakeLock).getTag());
        assertTrue(wakeLock.isHeld());

        power.setIsInteractive(true);
        // Once the screen is on, the player must have been released, which the shadow reports as
        // END. A later volume change then creates no wake lock.
        broadcast(Intent.ACTION_SCREEN_ON);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        ShadowPowerManager.clearWakeLocks();
        broadcast("android.media.VOLUME_CHANGED_ACTION");
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void notificationOpensLockActivityThatLocksOrAsksForTheAdmin() {
        ServiceController<MyService> controller = startWith(app, R.string.pref_notification_lock_key);
        // The notification passed to startForeground carries a content intent that must open
        // NotificationLockActivity.
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationLockActivity.class.getName(), opened.getComponent().getClassName());

        // The activity finishes in onCreate in both cases. Without an admin the keyguard stays
        // unlocked and the add-admin screen is started instead.
        assertTrue(Robolectric.buildActivity(NotificationLockActivity.class, opened).create().get().isFinishing());
        assertFalse(keyguard.isKeyguardLocked());
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(app).getNextStartedActivity().getAction());

        grantAdmin();
        Robolectric.buildActivity(NotificationLockActivity.class, opened).create();
        // The same intent, opened again after the admin is granted, locks.
        assertTrue(keyguard.isKeyguardLocked());

        // With the feature turned off the notification goes.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_notification_lock_key), false)
                .putBoolean(app.getString(R.string.pref_flip_lock_key), true).commit();
        // Start id 2 makes the service read the preferences again. Flip lock stays on so that a
        // feature is still enabled, and only the foreground notification is dropped.
        controller.startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void flipLockLocksOncePerFlipAndFollowsTheScreen() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Without this accelerometer the service finds no sensor and shows the
        // sensor_not_available toast, as the last test checks.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // The admin is granted before the start, so the first flip really locks.
        grantAdmin();
        ServiceController<MyService> controller = startWith(app, R.string.pref_flip_lock_key);
        MyService service = controller.get();
        // A z of -9.8 m/s² means gravity points out of the screen side, which is the reading of a
        // phone lying face down.
        SensorEvent faceDown = SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, -9.8f}).build();

        shadowOf(sensors).sendSensorEventToListeners(faceDown);
        // The first face-down reading locks. The test then unlocks by hand and sends the same
        // reading, which must not lock again, so a new lock needs a new flip.
        assertTrue(keyguard.isKeyguardLocked());
        shadowOf(keyguard).setKeyguardLocked(false);
        shadowOf(sensors).sendSensorEventToListeners(faceDown);
        assertFalse(keyguard.isKeyguardLocked());

        broadcast(Intent.ACTION_SCREEN_OFF);
        // The service is itself the sensor listener. It is removed while the screen is off and
        // added back when the screen comes on.
        assertFalse(shadowOf(sensors).hasListener(service));
        broadcast(Intent.ACTION_SCREEN_ON);
        assertTrue(shadowOf(sensors).hasListener(service));

        // Stopped from outside, the service lets go of the sensor and the screen receiver.
        controller.destroy();
        // After destroy, a screen-on broadcast must not add the listener back, which shows that
        // the screen receiver is gone as well.
        assertFalse(shadowOf(sensors).hasListener(service));
        broadcast(Intent.ACTION_SCREEN_ON);
        assertFalse(shadowOf(sensors).hasListener(service));
    }

    @Test
    public void swipedAwayServiceIsStartedAgain() {
        // onTaskRemoved is called when the app is swiped from recents. The service must then ask
        // to be started again.
        startWith(app, R.string.pref_notification_lock_key).get().onTaskRemoved(new Intent());
        assertServiceStarted(app);
    }

    @Test
    public void withNothingEnabledTheServiceStopsAndCancelsTheAlarms() {
        // Both alarms are scheduled first, so there is something to cancel. Auto on/off is then
        // turned off before the service starts.
        UtilityTest.setTimes(app, true, "7:30", "22:00");
        Utility.noChange(app);
        UtilityTest.setTimes(app, false, "7:30", "22:00");
        MyService service = Robolectric.buildService(MyService.class).create().get();
        // With a null intent and no feature on, the service returns START_NOT_STICKY so the system
        // won't recreate it. It also stops itself and leaves no alarm scheduled.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(UtilityTest.alarms().isEmpty());
    }

    @Test
    public void flipLockWithoutAccelerometerSaysSo() {
        startWith(app, R.string.pref_flip_lock_key);
        // Flip lock with no accelerometer registered must show the sensor_not_available text as a
        // toast.
        assertEquals(app.getString(R.string.sensor_not_available), ShadowToast.getTextOfLatestToast());
    }
}
