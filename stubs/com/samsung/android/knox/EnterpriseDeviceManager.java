// Stand-in for Samsung Knox's EnterpriseDeviceManager (a device's own SDK, not served by any
// registry): one per context, holding the restriction policy that the app calls.
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.restriction.RestrictionPolicy;

public class EnterpriseDeviceManager {
    private static EnterpriseDeviceManager instance;
    private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();

    public static synchronized EnterpriseDeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new EnterpriseDeviceManager();
        }
        return instance;
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return restrictionPolicy;
    }
}
