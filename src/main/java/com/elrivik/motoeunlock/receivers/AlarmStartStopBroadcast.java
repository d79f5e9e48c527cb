/*
 * Receives the start and stop alarm broadcasts set by Utility. It books the next day's alarm on
 * Android M and above, then starts MyService. A stop alarm starts the service with the isStop
 * extra set to true, and a start alarm starts it with no extra.
 */
package com.elrivik.motoeunlock.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elrivik.motoeunlock.Utility;
import com.elrivik.motoeunlock.services.MyService;

public class AlarmStartStopBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Utility.log("inside Alarm Start Stop receiver");
        boolean isStop = intent.getBooleanExtra("isStop", false);
        boolean isStart = intent.getBooleanExtra("isStart", false);

        Intent toStartStop = new Intent(context, MyService.class);

        if (isStop) {
            Utility.log("stop alarm intent, reregistering if marshmellow and above");
            toStartStop.putExtra("isStop", true);
            Utility.reScheduleStopAlarm(context);

        }
        if (isStart) {
            Utility.log("start alarm intent, reregistering if marshmellow and above");
            Utility.reScheduleStartAlarm(context);
        }
        context.startService(toStartStop);
    }
}
