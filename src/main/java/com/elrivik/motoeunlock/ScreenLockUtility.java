package com.elrivik.motoeunlock;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.elrivik.motoeunlock.receivers.LockAdminReceiver;

/**
 * Locks the phone through the app's device admin, and wakes the screen as the power button does.
 */
public class ScreenLockUtility {

    private static final long WAKE_TIME = 1000;

    /**
     * Locks at once when the device admin is active; otherwise opens the system's screen to grant
     * it.
     */
    public void lockScreen(Context context) {
        DevicePolicyManager policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(context, LockAdminReceiver.class);
        if (policyManager.isAdminActive(admin)) {
            policyManager.lockNow();
        } else {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }

    /**
     * Turns the screen on with a short wake lock that releases itself.
     */
    public void unlockScreen(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "motoeunlock:unlock");
        wakeLock.acquire(WAKE_TIME);
    }
}
