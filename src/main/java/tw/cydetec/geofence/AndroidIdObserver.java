/*
 * Watches a content URI and, on each change, reads the Google services framework Android ID and
 * sends it to the server through AndroidIDTask. The outcome is announced as an OK or FAIL
 * "DeviceId" event on EventBus. The shared static flag DevicePolicyController.lock is set before
 * sending, so further changes send nothing while it stays true.
 */
package tw.cydetec.geofence;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import tw.cydetec.geofence.util.Utils;

class AndroidIdObserver extends ContentObserver {
    Context context;
    static String android_id;

    AndroidIdObserver(Handler handler,Context context) {
        super(handler);
        this.context = context;

    }
    @Override
    public void onChange(boolean selfChange,Uri uri) {
        // The static field is updated on every change, even when nothing is sent.
        android_id = getGsfAndroidId(context);

        if (android_id != null && !DevicePolicyController.lock){
            DevicePolicyController.lock = true;
            Log.d("dont_submit","android id: " + android_id);
            new AndroidIDTask().execute(android_id);
        }

    }
    private static String getGsfAndroidId(Context context) {
        Uri URI = Uri.parse("content://com.google.android.gsf.gservices");
        String ID_KEY = "android_id";
        String[] params = {ID_KEY};
        // The key goes in as selection arguments with no selection clause.
        Cursor c = context.getContentResolver().query(URI, null, null, params, null);
        if (c == null)
            return null;

        try {
            if (!c.moveToFirst() || c.getColumnCount() < 2)
                return null;

            try {
                // The second column is parsed as a decimal long and returned in hex, so "255"
                // becomes "ff". No row, fewer than two columns, or a non-number gives null.
                return Long.toHexString(Long.parseLong(c.getString(1)));
            } catch (NumberFormatException e) {
                return null;
            }
        } finally {
            // The cursor is closed on every path once the query has returned one.
            c.close();
        }
    }

    class AndroidIDTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... inputs) {
            TkConnection tkConnection = new TkConnection();
            String deviceId;
            try {
                if (inputs[0] != null) {
                    deviceId = inputs[0];
                    Log.d("sandDeviceId",deviceId);
                    JSONObject result = Utils.parseJsonObject(tkConnection.sandDeviceId(deviceId));
                    // A null parsed object or a missing "result" key throws and ends as FAIL; any
                    // string value at all is reported as OK.
                    return result.getString("result");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null){
                Log.d("sandDeviceId",result);
                EventBus.getDefault().post(new MyEvent("DeviceId", "OK"));
            }else {
                Log.d("sandDeviceId","null");
                EventBus.getDefault().post(new MyEvent("DeviceId","FAIL"));
            }
        }
    }
}
