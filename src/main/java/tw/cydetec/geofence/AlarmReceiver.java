package tw.cydetec.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Rings for CheckService's app-update alarm (extra AppAlarm) and for the daily times of the
 * alarm tab, which lock the camera through the server.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra("AppAlarm", false)) {
            new CheckService().checkUpdate(context);
        } else {
            new CheckService().autoAlarmLock(context);
            // The time has passed, so each saved time is set again for its next occurrence.
            new AlarmAdapter(new ArrayList<String>(), context).loadShared();
        }
    }
}
