package com.elrivik.motoeunlock.receivers;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device admin, which DevicePolicyManager.lockNow needs; res/xml/device_admin asks for
 * force-lock only.
 */
public class LockAdminReceiver extends DeviceAdminReceiver {
}
