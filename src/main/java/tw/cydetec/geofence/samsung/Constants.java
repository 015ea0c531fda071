package tw.cydetec.geofence.samsung;

/**
 * Constants class to hold constants like public keys and other common constants.
 */

public interface Constants {

    /**
     * Knox Premium Essentials (KPE) license key.
     */
    public static final String KPE_LICENSE_KEY = "YOUR-KPE-LICENSE-KEY";
}
