package tw.cydetec.geofence;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's device admin; its policies are in res/xml/device_admin.xml. A new screen password
 * lets the enrollment screen (DevicePolicyController) go on.
 */
public class deviceAdminReceiver extends DeviceAdminReceiver {

    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), deviceAdminReceiver.class);
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        EventBus.getDefault().post(new MyEvent("isSetPassword", "OK"));
    }
}
