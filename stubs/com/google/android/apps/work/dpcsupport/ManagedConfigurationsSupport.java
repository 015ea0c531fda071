// Stand-in for Google's work-account support library (a sign-in service, not rebuilt here):
// managed configurations come from Google Play, which this host doesn't have, so there is
// nothing to enable.
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;

public class ManagedConfigurationsSupport {

    public ManagedConfigurationsSupport(Context context, ComponentName admin) {
    }

    public void enableManagedConfigurations() {
    }
}
