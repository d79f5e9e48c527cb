/*
 * Checks with ScreenLockUtility whether the screen is on for any broadcast it receives, and calls
 * unlockScreen only when the screen is reported off.
 */
package com.elrivik.motoeunlock.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elrivik.motoeunlock.ScreenLockUtility;
import com.elrivik.motoeunlock.Utility;

public class MediaButtonReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Utility.log("Media Button Receiver");
        ScreenLockUtility lockUtility = new ScreenLockUtility();
        if (!lockUtility.isScreenOn(context)) lockUtility.unlockScreen(context);
    }
}
