// Stand-in for Google's work-account support library (a sign-in service, not rebuilt here): the
// working environment is reported ready, and a work account is reported ready for a non-empty
// enrollment token and failed for an empty one.
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;

public class AndroidForWorkAccountSupport {
    public static final String WORK_ACCOUNT_TYPE = "com.google.work";

    public AndroidForWorkAccountSupport(Context context, ComponentName admin) {
    }

    public void ensureWorkingEnvironment(WorkingEnvironmentCallback callback) {
        callback.onSuccess();
    }

    public void addAndroidForWorkAccount(String token, WorkAccountAddedCallback callback) {
        if (token == null || token.isEmpty()) {
            callback.onFailure(WorkAccountAddedCallback.Error.EMPTY_TOKEN);
        } else {
            callback.onAccountReady(new Account("work@managed", WORK_ACCOUNT_TYPE), null);
        }
    }
}
