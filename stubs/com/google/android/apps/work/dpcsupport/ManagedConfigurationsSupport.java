// Stand-in for Google's work-account support library (a sign-in service, not rebuilt here):
// managed configurations are a Play service, so enabling them only records that it was asked.
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;

public class ManagedConfigurationsSupport {
    public static boolean enabled;

    public ManagedConfigurationsSupport(Context context, ComponentName admin) {
    }

    public void enableManagedConfigurations() {
        enabled = true;
    }
}
