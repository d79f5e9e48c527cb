/*
 * Ignores every action but boot completed. After boot it sets the start and stop alarms again from
 * the saved times when auto on/off is enabled, and starts MyService when auto start on boot is
 * enabled.
 */
package com.elrivik.motoeunlock.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elrivik.motoeunlock.R;
import com.elrivik.motoeunlock.Utility;
import com.elrivik.motoeunlock.services.MyService;

public class OnStartBootCompleted extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent i) {
        Utility.log("OnStartBootCompleted");
        if (i.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            boolean isAutoStartOnBoot = settings.getBoolean
                    (context.getResources().getString(R.string.pref_auto_start_key), false);
            boolean isAutoOnOffEnabled = settings.getBoolean
                    (context.getResources().getString(R.string.pref_auto_on_off_key), false);

            // AlarmManager alarms do not survive a reboot, so noChange cancels and re-creates both
            // from preferences; these run before the service is started.
            if (isAutoOnOffEnabled){
                Utility.log("Re registering alarms after bootup");
                Utility.noChange(context);
            }
            if (isAutoStartOnBoot) {
                Intent registerServiceOnBoot = new Intent(context, MyService.class);
                context.startService(registerServiceOnBoot);
            }
        }
    }
}
