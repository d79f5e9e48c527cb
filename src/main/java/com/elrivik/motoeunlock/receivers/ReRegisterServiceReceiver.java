/*
 * Starts MyService on every broadcast it receives, whatever the action.
 */
package com.elrivik.motoeunlock.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elrivik.motoeunlock.Utility;
import com.elrivik.motoeunlock.services.MyService;

public class ReRegisterServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Utility.log("in ReRegisterServiceReceiver starting service");
        // No isStop extra is set, unlike the stop-alarm path in AlarmStartStopBroadcast.
        Intent restartService = new Intent(context, MyService.class);
        context.startService(restartService);
    }
}
