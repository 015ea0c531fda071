// Stand-in for Google's work-account support library (a sign-in service): the callback of
// AndroidForWorkAccountSupport.ensureWorkingEnvironment.
package com.google.android.apps.work.dpcsupport;

public abstract class WorkingEnvironmentCallback {
    public enum Error {
        NO_PLAY_SERVICES
    }

    public abstract void onSuccess();

    public abstract void onFailure(Error error);
}
