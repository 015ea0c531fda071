/*
 * Handles Knox license status broadcasts and reacts to license activation and deactivation
 * results. A successful activation stores "cameraControl" as "knox" and "isDPCProcess" as 3 in the
 * private "data" preferences, then launches MainActivity. Failures and deactivations only show a
 * toast and log. A missing intent or action shows a toast and stops, and any other action is
 * ignored.
 */
package tw.cydetec.geofence.samsung;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import tw.cydetec.geofence.MainActivity;

public class ThinkingLicenseReceiver extends  BroadcastReceiver {
    public static final String TAG = "ThinkingLicenseReceiver";
    /**
     * Returned by getIntExtra when an extra is absent, so a missing result type matches neither
     * branch and a missing error code falls into the unknown error branch.
     */
    private int DEFAULT_ERROR_CODE = -1;

    private void showToast(Context mContext, String mMessage) {
        Toast.makeText(mContext, mMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            showToast(context, "License activation intent is not available");
            return;
        }
        String mAction = intent.getAction();
        if (mAction == null) {
            showToast(context, "License activation intent action is not available");
            return;
        }
        if (mAction.equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")) {
            //extract result type from the intent
            int mResultType = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE", DEFAULT_ERROR_CODE);
            if (mResultType == 800) {
                // KPE key activation results in 800 result type
                int mErrorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", DEFAULT_ERROR_CODE);
                if (mErrorCode == 0) {
                    Log.d(TAG, "KPE key activated successfully");
                    SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
                    Intent i = new Intent(context, MainActivity.class);
                    // An activity started from a receiver's context, which is not an activity,
                    // needs FLAG_ACTIVITY_NEW_TASK.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // commit writes synchronously and reports success, so MainActivity is launched
                    // only once both values are stored; if the write fails, nothing is launched
                    // and no toast is shown.
                    if(sp.edit().putString("cameraControl", "knox").putInt("isDPCProcess", 3).commit()){
                        context.startActivity(i);
                    }
                } else {
                    showToast(context, "unknown error");
                    Log.d(TAG, "unknown error");
                }
            } else if (mResultType == 802) {
                //KPE key deactivation results in 802
                int mErrorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", DEFAULT_ERROR_CODE);
                if (mErrorCode == 0) {
                    showToast(context, "KPE key deactivated successfully");
                    Log.d(TAG, "KPE key deactivated successfully");
                } else {
                    showToast(context, "unknown error");
                    Log.d(TAG, "unknown error");
                }
            }
        }
    }
}
