/*
 * Shows the server's access log as a table of time, action and source rows under the shared bottom
 * navigation bar. onCreate sets the layout, wires the views in initial, then runs
 * getAccessLogTask. That task fetches the log on a background thread and builds one TableRow per
 * entry on the main thread. The enrollment ID it sends comes from the "data" preferences: UDID for
 * the AirWatch and MobileIron MDM types, enrollID otherwise. Pressing back opens MainActivity and
 * finishes this screen.
 */
package tw.cydetec.geofence;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import tw.cydetec.geofence.util.Utils;

public class CameraLogActivity extends AppCompatActivity {
    private static final String TAG = "CameraLogActivity";
    TableLayout tableAccess;
    TableRow row;
    TextView textTime,textAction,textSource;
    int MP = TableRow.LayoutParams.MATCH_PARENT;
    SharedPreferences sharedPreferences;
    BottomNavigationView bottomBar;
    TKCrashHandler tkCrashHandler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The crash handler is installed only when Utils.writePermission is true for this package.
        if (Utils.writePermission(getPackageManager(),getPackageName())){
            tkCrashHandler = TKCrashHandler.instance();
            tkCrashHandler.init(getApplicationContext());
        }
        setContentView(R.layout.activity_camera_log);

        sharedPreferences = getSharedPreferences("data",MODE_PRIVATE);
        initial();
        new getAccessLogTask().execute();
    }

    private void initial(){
        tableAccess = findViewById(R.id.table_access);
        bottomBar = findViewById(R.id.bottom_bar);
        CustomStyle.setOtherPage(getApplicationContext());
        CustomStyle.setBottomBarMenu(bottomBar);
        bottomBar.setSelectedItemId(R.id.navigation_log);
        // Frame [2] of the current thread's stack is the method that called initial, here
        // onCreate, so the listener receives this activity's class name.
        bottomBar.setOnNavigationItemSelectedListener(CustomStyle.setBottomBarListener(Thread.currentThread().getStackTrace()[2].getClassName()));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After super finishes this activity, MainActivity is started, so back always leads to the
        // main screen.
        startActivity(new Intent(getApplicationContext(),MainActivity.class));
        finish();
    }

    /*                                      -------------use-Gson-------------------------
     */
    public class AccessLogResult
    {
        /**
         * Gson writes this field straight from the JSON key "access_log"; the accessors are for
         * this file's own reads.
         */
        private Access_log[]access_log;
        public void setAccess_log(Access_log[]access_log){
            this.access_log = access_log;
        }
        public Access_log[]getAccess_log(){
            return this.access_log;
        }
        public class Access_log
        {
            private String log_datetime;
            public void setLog_datetime(String log_datetime){
                this.log_datetime = log_datetime;
            }
            public String getLog_datetime(){
                return this.log_datetime;
            }
            private String access_datetime;
            public void setAccess_datetime(String access_datetime){
                this.access_datetime = access_datetime;
            }
            public String getAccess_datetime(){
                return this.access_datetime;
            }
            private String access_action;
            public void setAccess_action(String access_action){
                this.access_action = access_action;
            }
            public String getAccess_action(){
                return this.access_action;
            }
            private String applied_status;
            public void setApplied_status(String applied_status){
                this.applied_status = applied_status;
            }
            public String getApplied_status(){
                return this.applied_status;
            }
            /**
             * Source 2 is shown as manual and 3 as auto; any other value leaves the cell blank.
             */
            private int source;
            public void setSource(int source){
                this.source = source;
            }
            public int getSource(){
                return this.source;
            }
        }
    }

    private class getAccessLogTask extends AsyncTask<String,Void,String> {
        /**
         * Stays null when the network is off or the call throws TkException.
         */
        String result = null;
        String useEnrollId;
        @Override
        protected String doInBackground(String... strings) {
            try {
                if(Utils.isNetworkOn()){
                    TkConnection tkConnection = new TkConnection();
                    String mdmType = sharedPreferences.getString("mdmType", "");
                    // Both branches call the same v1 endpoint; only the preference that supplies
                    // the ID differs.
                    if(mdmType.equals("AirWatch") || mdmType.equals("MobileIron")){
                        useEnrollId = sharedPreferences.getString("UDID","");
                        result = tkConnection.getAccessLog_v1(useEnrollId);    // v1
                    }else {
                        useEnrollId = sharedPreferences.getString("enrollID","");
                        result = tkConnection.getAccessLog_v1(useEnrollId);    // v1
                    }
                }
            } catch (TkException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Server times are read in the pattern "yyyy-MM-dd HH:mm:ss" and shown as month, day,
            // hour and minute.
            SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat displayFormat = new SimpleDateFormat("MM/dd HH:mm");
           try{
                Gson gson = new Gson();
                // Gson returns null for a null reply, so the loop that follows throws, and the
                // catch leaves the table empty. An exception partway through keeps the rows
                // already added and drops the rest.
                AccessLogResult accessLogResult = gson.fromJson(result,AccessLogResult.class);
                for(int i = 0;i<accessLogResult.getAccess_log().length;i++)
                {
                    Log.d(TAG,"log_datetime["+(i+1)+"]:"+accessLogResult.getAccess_log()[i].getLog_datetime());
                    Log.d(TAG,"access_action["+(i+1)+"]:"+accessLogResult.getAccess_log()[i].getAccess_action());
                    Log.d(TAG,"access_datetime["+(i+1)+"]:"+accessLogResult.getAccess_log()[i].getAccess_datetime());
                    Log.d(TAG,"source["+(i+1)+"]:"+accessLogResult.getAccess_log()[i].getSource());

                    row = new TableRow(CameraLogActivity.this);
                    row.setLayoutParams(new TableRow.LayoutParams(MP,MP,3));
                    // textTime and textSource share this weight-1 LayoutParams, while textAction
                    // keeps the default params.
                    TableRow.LayoutParams textParams = new TableRow.LayoutParams(MP,MP,1);
                    textTime = new TextView(CameraLogActivity.this);
                    textTime.setTextColor(Color.WHITE);
                    textTime.setLayoutParams(textParams);
                    textAction = new TextView(CameraLogActivity.this);
                    textAction.setTextColor(Color.WHITE);
                    textAction.setGravity(Gravity.CENTER);

                    textSource = new TextView(CameraLogActivity.this);
                    textSource.setTextColor(Color.WHITE);
                    textSource.setLayoutParams(textParams);
                    textSource.setGravity(Gravity.CENTER);
                    Date date;
                    try {
                        // A time that does not parse leaves the time cell empty, and the row is
                        // still added.
                        date = serverFormat.parse(accessLogResult.getAccess_log()[i].getAccess_datetime());
                        textTime.setText(displayFormat.format(date));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // RESTRICT shows the lock text and DERESTRICT the unlock text; any other
                    // action leaves the cell blank.
                    switch (accessLogResult.getAccess_log()[i].getAccess_action()){
                        case "RESTRICT":
                            textAction.setText(getString(R.string.msg_lock));
                            break;
                        case "DERESTRICT":
                            textAction.setText(getString(R.string.msg_unlock));
                            break;
                    }
                   switch (accessLogResult.getAccess_log()[i].getSource()){
                        case 2:
                            textSource.setText(getString(R.string.msg_manual));
                            break;
                        case 3:
                            textSource.setText(getString(R.string.msg_auto));
                            break;
                    }
                    row.addView(textTime);
                    row.addView(textAction);
                    row.addView(textSource);
                   // Rows are appended after any already in the table.
                   tableAccess.addView(row);

                }

           }catch(Exception e){
              e.printStackTrace();
           }
        }
    }
}
