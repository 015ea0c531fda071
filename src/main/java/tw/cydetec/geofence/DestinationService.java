/*
 * Runs a bound service that, when created, posts a notification saying whether the app is a
 * work-profile owner or a device owner, and caches the launchable activities. Clients that bind
 * get a LocalBinder that hands back this instance, so they can call its methods directly in the
 * same process. onCreate fixes the order of work: the policy manager is fetched before the
 * notification, because the notification code reads it.
 */
package tw.cydetec.geofence;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.List;

public class DestinationService extends Service {
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // The system calls onBind only after onCreate, so every client receives the same
        // LocalBinder created there.
        return mLocBin;
    }

    String                      LOG_TAG = "MyService";
    private LocalBinder         mLocBin;
    DevicePolicyManager         devicePolicyManager;
    List<ResolveInfo>           app_list;
    public class LocalBinder extends Binder {
        public DestinationService getService() {
            return DestinationService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mLocBin = new LocalBinder();
        // Must come before alarmNotification, which reads this field.
        devicePolicyManager = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
        alarmNotification();
        // Filled once at creation, so apps installed later do not appear.
        app_list = getAppsNowLauncher();
        Log.d("Now running ", "DestinationService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("Now running ", "StartCommand");
        // Keeps the start mode that Service chooses by default.
        return super.onStartCommand(intent, flags, startId);
    }

    public void logOwnerRole(Context context) {
        Log.d(LOG_TAG, "logOwnerRole()");

        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // The short-circuit means the owner query runs only on releases that provide it.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && dpm.isProfileOwnerApp(getPackageName())) {
            Log.d(LOG_TAG, "I'am Work Profile");
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && dpm.isDeviceOwnerApp(getPackageName())) {
            Log.d(LOG_TAG, "I'am Device Owner");
        }
    }

    public void alarmNotification() {
        String alarmText="";

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && devicePolicyManager.isProfileOwnerApp(getPackageName()))
            alarmText = "I'am Work Profile";
        // Checked second, so the device-owner text wins if both tests pass. If neither passes, the
        // text stays empty.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && devicePolicyManager.isDeviceOwnerApp(getPackageName()))
            alarmText = "I'am Device Owner";

        NotificationManager   notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Create the notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = "Test Name";
            // The user-visible description of the channel.
            String description = "test";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // The id "test" must match setChannelId below, or the notification has no channel on
            // Android O and later.
            NotificationChannel mChannel = new NotificationChannel("test", name, importance);
            // Configure the notification channel.
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            mChannel.setLightColor(Color.GREEN);
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);
        }

        Notification.Builder   notificationBuilder = new Notification.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.camera_white)
                .setTicker("Test Service")
                .setContentTitle("Test Service")
                .setContentText(alarmText)
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationBuilder.setChannelId("test");

        // The fixed id 0 replaces any earlier notification from this code instead of adding
        // another.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Lists every activity that answers MAIN with category LAUNCHER, in other words the apps shown
     * in the launcher.
     */
    private List getAppsNowLauncher() {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        return(getPackageManager().queryIntentActivities(mainIntent, 0));
    }
}
