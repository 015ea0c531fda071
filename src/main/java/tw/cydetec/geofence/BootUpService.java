/*
 * Receives boot-completed and user-present broadcasts and starts CheckService when
 * isServiceRunning does not list it, as a foreground service from Android O. Every broadcast first
 * asks CheckService to stop. After boot, on Lollipop and later, the service is not started when
 * this app is profile owner; after unlock it is started whenever it is not listed.
 */
package tw.cydetec.geofence;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class BootUpService extends BroadcastReceiver {

    public static boolean isServiceRunning(Context context, String serviceClassName) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matching is on the full class name, so callers pass getName(). From Android O this call
        // lists only the caller's own services.
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (services.size()<=0){
            return false;
        }
        boolean isRunning = false;
        for (int i = 0; i < services.size(); i++) {
            if (services.get(i).service.getClassName().equals(serviceClassName)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(context.DEVICE_POLICY_SERVICE);
        // Stop is requested on every broadcast, including those with other actions, before the
        // running check.
        context.stopService(new Intent(context, CheckService.class));
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            if (!isServiceRunning(context,CheckService.class.getName())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (!devicePolicyManager.isProfileOwnerApp(context.getPackageName()))
                        enableService(context);
                } else
                    enableService(context);
            }
        } else if (Intent.ACTION_USER_PRESENT.equals(action)){
            if (!isServiceRunning(context,CheckService.class.getName())) {
                enableService(context);
            }
        }
    }

    private void enableService(Context context){
        Log.d("BootUp1","Start CheckService");
        Intent intent = new Intent(context, CheckService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a service started this way must call startForeground soon after
            // starting.
            context.startForegroundService(intent);
        } else
            context.startService(intent);
    }


}
