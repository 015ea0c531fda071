// Stand-in for Google's work-account support library (a sign-in service): the callback of
// AndroidForWorkAccountSupport.addAndroidForWorkAccount.
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;

public abstract class WorkAccountAddedCallback {
    public enum Error {
        EMPTY_TOKEN
    }

    public abstract void onAccountReady(Account account, String deviceHint);

    public abstract void onFailure(Error error);
}
