/*
 * Shows the home-isolation screen: the user name, the app version and a clock updated every
 * second. At the same time it syncs the polling interval from the server and makes sure
 * CheckService is running. syncProcessData runs on create and on every later resume. The
 * isFromOnCreate flag keeps the onResume that directly follows onCreate from running it a second
 * time. The interval is stored as "PollingInterval" in the "data" preferences.
 */
package tw.cydetec.geofence;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import tw.cydetec.geofence.util.Utils;

public class HomeIsolationActivity extends AppCompatActivity {

    TextView tvNowTime,tvHomeIsolationDisplayName,tvHomeIsolationVersion;

    DevicePolicyManager devicePolicyManager;
    SharedPreferences sharedPreferences;
    NowTimeThread nowTimeThread;

    /**
     * Set in onCreate and cleared by the next onResume, so only that first resume skips syncing.
     */
    boolean isFromOnCreate = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        setContentView(R.layout.activity_home_isolation);

        isFromOnCreate = true;

        sharedPreferences = getSharedPreferences("data",MODE_PRIVATE);

        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

        initial();

        syncProcessData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (! isFromOnCreate)
            syncProcessData();
        else
            isFromOnCreate = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting ends the clock loop: its sleep throws InterruptedException and run returns.
        nowTimeThread.interrupt();
    }

    private void syncProcessData(){
        new SyncDevicePolicyTask().execute();

        checkService();
    }

    private void initial(){
        tvHomeIsolationDisplayName = findViewById(R.id.tv_homeIsolation_displayname);
        // Shows nothing if no username was saved, because the default is null.
        tvHomeIsolationDisplayName.setText(sharedPreferences.getString("username",null));

        tvNowTime = findViewById(R.id.tv_nowTime);
        // The loop ends when onDestroy interrupts it.
        nowTimeThread = new NowTimeThread();
        nowTimeThread.start();

        tvHomeIsolationVersion = findViewById(R.id.tv_homeIsolation_version);
        tvHomeIsolationVersion.setText("Ver. "+ Utils.getAppVersionName());
    }

    private void checkService(){
        if (BootUpService.isServiceRunning(this,CheckService.class.getName()) == false){
            // 監測服務未執行時啟動
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                this.startForegroundService(new Intent(this, CheckService.class));
            else
                this.startService(new Intent(this, CheckService.class));
        }
    }

    class SyncDevicePolicyTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {

            String result = null;

            try {
                TkConnection tkConnection = new TkConnection();

                // The policy response is fetched as a raw string; an exception leaves it null.
                result = tkConnection.getAndroidPolicy();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Empty or failed replies, or a reply without the key, leave the previously stored
            // interval unchanged.
            if(result != null &&  result.length() > 0){
                try {
                    JSONObject jsonObject = Utils.parseJsonObject(result);

                    // parseJsonObject may return null, so that is checked before reading the key.
                    if(jsonObject != null && jsonObject.has("PollingInterval")) {
                        int pollingInterval = jsonObject.getInt("PollingInterval");

                        sharedPreferences.edit().putInt("PollingInterval", pollingInterval).commit();
                        Log.d("Sync Time", String.valueOf(pollingInterval));
                    }
                }catch (JSONException jex){
                    jex.printStackTrace();
                }
            }
        }
    }

    /**
     * 視窗上的 現在時間 執行緒
     */
    private class NowTimeThread extends Thread {

        @Override
        public void run() {
            while (true) {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(System.currentTimeMillis());
                            // Calendar.MONTH is zero-based, hence the +1; March 5 at 14:07:09
                            // shows as "03/05 14:07:09".
                            tvNowTime.setText(String.format("%02d/%02d %02d:%02d:%02d",calendar.get(Calendar.MONTH) + 1,calendar.get(Calendar.DAY_OF_MONTH),
                                    calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),calendar.get(Calendar.SECOND)));
                        }
                    });
                    // An interrupt arriving outside the sleep stays flagged, so the next sleep
                    // throws at once and the loop still ends.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
