/*
 * Declares the app-specific permission string used for cloud-to-device messages.
 */
package tw.cydetec.geofence;

public final class Manifest {
    public static final class permission {
        //要求GMS Server 的權限
        public static final String C2D_MESSAGE = "tw.cydetec.geofence.permission.C2D_MESSAGE";
    }
}
