/*
 * Asks the server whether the enrollment ID given as the first parameter has new messages. When
 * the JSON reply has isNewMessage set to true, it posts a "newMessage" event on EventBus. No
 * network, a null ID, a failed call or a reply that does not parse ends silently, and a false flag
 * posts nothing, so subscribers hear only of new messages.
 */
package tw.cydetec.geofence;

import android.os.AsyncTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import tw.cydetec.geofence.util.Utils;

public class CheckAppMessagesTask extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... inputs) {
        if(Utils.isNetworkOn()){
            if (inputs[0]!=null) {
                try {
                    String enrollId = inputs[0];
                    TkConnection tkConnection = new TkConnection();
                    return tkConnection.getCheckMessage(enrollId);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            } else
                return null;
        } else
            return null;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null) {
            try {
                JSONObject json = Utils.parseJsonObject(result);
                if (json != null && json.has("isNewMessage")) {
                    // org.json's getBoolean also accepts the strings "true" and "false"; any other
                    // value throws and is only logged.
                    if(json.getBoolean("isNewMessage")){
                        EventBus.getDefault().post(new MyEvent("newMessage", "true"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
