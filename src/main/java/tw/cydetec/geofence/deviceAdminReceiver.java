package tw.cydetec.geofence;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;

/**
 * The app's device admin; its policies are in res/xml/device_admin.xml.
 */
public class deviceAdminReceiver extends DeviceAdminReceiver {

    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), deviceAdminReceiver.class);
    }
}
