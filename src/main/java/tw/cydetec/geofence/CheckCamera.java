/*
 * A camera open callback that reports a camera restriction state on EventBus: a successful open
 * posts "restrict" false and an error posts "restrict" true. With action "unlock" only the open
 * result is reported, with "lock" only the error, and with a null action both. Any other action
 * string posts nothing.
 */
package tw.cydetec.geofence;

import android.hardware.camera2.CameraDevice;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import org.greenrobot.eventbus.EventBus;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class CheckCamera extends CameraDevice.StateCallback {
    private String action;

    public CheckCamera(String action) {
        this.action = action;
    }

    @Override
    public void onOpened(@NonNull CameraDevice camera) {
        // opened only to learn the restriction, so it is let go at once
        camera.close();
        if(action!=null){
            if (action.equals("unlock")) {
                EventBus.getDefault().post(new MyEvent("restrict","false"));
            }
        }
        else {
            EventBus.getDefault().post(new MyEvent("restrict","false"));
        }
    }

    @Override
    public void onDisconnected(@NonNull CameraDevice camera) {
    }

    @Override
    public void onError(@NonNull CameraDevice camera, int error) {
        if (action != null){
            if(action.equals("lock")){
                EventBus.getDefault().post(new MyEvent("restrict","true"));
            }
        }else {
            EventBus.getDefault().post(new MyEvent("restrict","true"));
        }
    }
}
