// Stand-in for Samsung Knox's RestrictionPolicy: it holds the camera state that the app sets.
package com.samsung.android.knox.restriction;

public class RestrictionPolicy {
    private boolean cameraEnabled = true;

    public boolean setCameraState(boolean enable) {
        cameraEnabled = enable;
        return true;
    }

    public boolean isCameraEnabled(boolean showMsg) {
        return cameraEnabled;
    }
}
