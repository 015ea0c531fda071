/*
 * Walks a device through enrollment, from an optional screen-password step to handing off to the
 * home-isolation or main screen. The steps after the password are fetching a work-account token
 * from the server, preparing the work environment, adding the work account and enabling managed
 * configurations. Button clicks start DPCTask background jobs whose results return in
 * onPostExecute, while the device-ID acknowledgement arrives separately as a MyEvent over
 * EventBus. The "data" preferences supply server, user and flag values, and "isDPCProcess" records
 * progress: 1 while this screen runs, 2 once it hands off. After the account is added, a
 * one-second Timer waits 30 ticks for that event before it may offer a refresh that resends the
 * device ID.
 */
package tw.cydetec.geofence;

import android.accounts.Account;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.ManagedConfigurationsSupport;
import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tw.cydetec.geofence.util.Utils;

public class DevicePolicyController extends AppCompatActivity {


    Button btn_next, btn_screenPassword, btn_refresh;
    TextView tvHomeIsolation;

    DevicePolicyManager devicePolicyManager;
    ComponentName componentName;
    SharedPreferences sharedPreferences;
    static public boolean lock;

    ProgressDialog progressDialog;
    /**
     * Request code matched in onActivityResult to recognise the provisioning activity's answer.
     */
    private static final int REQUEST_PROVISION_MANAGED_PROFILE = 2;
    String token;
    DPCTimeTask dpcTimeTask;
    Timer timer;
    AndroidIdObserver androidIdObserver;
    /**
     * Tick counter shared between checkFeedback, which resets it, and DPCTimeTask, which
     * increments it once a second.
     */
    int time = 0;
    /**
     * Read once in initial() and used by DPCToMainActivity to choose the next screen.
     */
    boolean isHomeIsolation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dpc);

        Log.d("DPC","onCreate");
        // initialSystem must run first because initial() reads sharedPreferences, which it
        // creates.
        initialSystem();
        initial();
        // Marks enrollment as in progress; DPCToMainActivity later overwrites this with 2.
        sharedPreferences.edit().putInt("isDPCProcess",1).commit();
        registerObserver();
        btnClick();

        // Registration is undone in onDestroy, so events stop reaching a destroyed screen.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("DPC","onResume");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Releases the observer registered in registerObserver and stops any pending 30-second
        // wait.
        getContentResolver().unregisterContentObserver(androidIdObserver);
        if (timer != null)
            timer.cancel();
    }

    /**
     * ThreadMode.MAIN delivers events on the UI thread, so views are changed directly; any message
     * and result pair other than the three handled here is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MyEvent myEvent) {
        if (myEvent.getMessage().equals("isSetPassword") && myEvent.getResult().equals("OK")) {
            Log.d("call back", "isSetPassword");
            btn_screenPassword.setVisibility(View.GONE);
            // Once a password is confirmed, the password step is replaced by the next step.
            btn_next.setVisibility(View.VISIBLE);
        } else if (myEvent.getMessage().equals("DeviceId") && myEvent.getResult().equals("OK")) {
            Log.d("call back", "sand DeviceId");

            if(progressDialog != null)
                progressDialog.dismiss();

            // The server acknowledged the device ID, so enrollment is complete and the screen
            // hands off.
            DPCToMainActivity();
        } else if (myEvent.getMessage().equals("DeviceId") && myEvent.getResult().equals("FAIL")) {

            if(progressDialog != null)
                progressDialog.dismiss();

            // The refresh button resends the device ID through a DeviceId DPCTask.
            btn_refresh.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the provisioning request is handled; a successful result is passed on to whoever
        // started this activity, and any other outcome leaves the result untouched.
        if (requestCode == REQUEST_PROVISION_MANAGED_PROFILE) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(RESULT_OK);
            }
        }
    }

    private void initialSystem(){
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        componentName = new ComponentName(this.getApplicationContext(), deviceAdminReceiver.class);
        sharedPreferences = getSharedPreferences("data", MODE_PRIVATE);
    }

    private void initial() {
        btn_next = findViewById(R.id.btn_next);
        btn_next.setVisibility(View.GONE);

        btn_screenPassword = findViewById(R.id.btn_screenPassword);

        btn_refresh = findViewById(R.id.btn_refresh);
        btn_refresh.setVisibility(View.GONE);

        // When no passcode is required the password step is skipped and the next button is shown
        // at once.
        if (sharedPreferences.getBoolean("passcodeRequired",false) == false) {
            btn_screenPassword.setVisibility(View.GONE);
            btn_next.setVisibility(View.VISIBLE);
        }

        tvHomeIsolation = findViewById(R.id.tv_homeIsolation);

        isHomeIsolation = sharedPreferences.getBoolean("isHomeIsolationRequired",false);

        if(isHomeIsolation == false){
            tvHomeIsolation.setVisibility(View.GONE);
        }else{
            tvHomeIsolation.setVisibility(View.VISIBLE);
        }
    }

    private void registerObserver(){
        // The Handler is created on the main thread in onCreate, so observer callbacks run there.
        androidIdObserver=new AndroidIdObserver(new Handler(), getApplicationContext());

        //註冊一個觀察者,目前為接受Android ID
        getContentResolver()
                .registerContentObserver(Uri.parse("content://com.google.android.gsf.gservices"),false,androidIdObserver);
    }

    private void btnClick(){

        View.OnClickListener btnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()){

                    case R.id.btn_screenPassword:
                        setScreenPassword();
                        break;

                    case R.id.btn_next:
                        // The dialog is shown first and stays up through the token, account and
                        // configuration chain until an event, a failure or the 30-tick timeout
                        // closes it.
                        showProgressDialog();
                        getToken();
                        break;

                    case R.id.btn_refresh:
                        // Resends the stored Android ID; a success response leads to
                        // DPCToMainActivity.
                        DPCTask dpcTask = new DPCTask("DeviceId");
                        dpcTask.execute();
                        break;
                }
            }
        };

        btn_screenPassword.setOnClickListener(btnClick);
        btn_next.setOnClickListener(btnClick);
        btn_refresh.setOnClickListener(btnClick);
    }

    private void setScreenPassword(){
        Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        startActivity(intent);
    }

    private void showProgressDialog(){
        progressDialog = new ProgressDialog(DevicePolicyController.this);
        // Not cancelable, so the user cannot dismiss it while registration steps are still
        // running.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.register_wait));
        progressDialog.show();
    }

    /**
     * Left empty so the back key cannot leave the screen in the middle of enrollment.
     */
    @Override
    public void onBackPressed() {
        //不可點返回退出系統
    }

    private void DPCToMainActivity(){
        // Cancelling the tick task keeps it from showing the refresh button after hand-off; the
        // Timer itself is cancelled in onDestroy.
        if(dpcTimeTask != null) {
            Log.d("dpcTimeTask", "have in");
            dpcTimeTask.cancel();
        }

        // Records that enrollment finished.
        sharedPreferences.edit().putInt("isDPCProcess",2).commit();

        new AndroidFullyManagedControl(getApplicationContext()).execute();

        if(isHomeIsolation == true){
            startActivity(new Intent(getApplicationContext(), HomeIsolationActivity.class));
        }else {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
        }

        // Finishing removes this screen from the back stack, so the user cannot return to it.
        finish();
    }

    /**
     * Launch provisioning for a managed profile or a device owner.
     */
    private void maybeLaunchProvisioning(String action, int requestCode) {

        // A fresh random ID is generated per call and both stored as an affiliation ID and passed
        // to the provisioned admin in the extras bundle.
        String affiliationId = UUID.randomUUID().toString();
        // Affiliation IDs need API 26; the new ID is added to those already set, so earlier IDs
        // are kept.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
            //Get令牌
            Set<String> affiliationIds = devicePolicyManager.getAffiliationIds(deviceAdminReceiver.getComponentName(getApplicationContext()));
            //將讀取回來令牌 加上新產生的令牌
            affiliationIds.add(affiliationId);
            Log.d("create aff_Id",affiliationId);
            //存入新令牌
            devicePolicyManager.setAffiliationIds(deviceAdminReceiver.getComponentName(getApplicationContext()), affiliationIds);
        }

        Intent intent = new Intent(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // These admin extras travel with the provisioning intent; server values missing from
            // preferences are put as null.
            PersistableBundle bundle = new PersistableBundle();
            //儲存token 資料
            bundle.putString("token", token);
            //儲存 server domain 資料
            bundle.putString("server", sharedPreferences.getString("server",null));
            //儲存 Auth token 資料
            bundle.putString("server_token", sharedPreferences.getString("server_token",null));
            //儲存 將產生的 令牌 帶入
            bundle.putString("aff_Id", affiliationId);

            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, bundle);
        }

        // From API 23 the admin is named by component; older versions accept only the package
        // name.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                    deviceAdminReceiver.getComponentName(this.getApplicationContext()));
        } else {
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME,
                    this.getPackageName());
        }

        //此Intent是否存在
        if (intent.resolveActivity(getPackageManager()) != null) {
            // Checking resolveActivity first avoids ActivityNotFoundException when no provisioning
            // handler exists.
            startActivityForResult(intent, requestCode);
        } else {
            Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
        }
    }

    private void getToken(){
        DPCTask dpcTask = new DPCTask("AEToken");
        dpcTask.execute();
    }

    private boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        return isConnected;
    }

    /**
     * action chooses the request; doInBackground returns the server value, "no network" when
     * offline, or null when the request or parsing throws.
     */
    class DPCTask extends AsyncTask<Void, Void, String> {

        String action;
        String token;

        public DPCTask(String action) {
            this.action = action;
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = null;

            Log.d("action", action);
            if (isConnected()) {
                TkConnection tkConnection = new TkConnection();
                try {
                    switch (action) {

                        case "AEToken":
                            Log.d("server get token", "yes");
                            // Posts the stored domain and username, both defaulting to "", and
                            // extracts the "token" field of the JSON reply.
                            result = Utils.parseJsonObject(tkConnection.getAEToken(sharedPreferences.getString("domain",""),
                                    sharedPreferences.getString("username", ""))).getString("token");
                            break;

                        case "DeviceId":
                            Log.d("reSandDeviceId", AndroidIdObserver.android_id);
                            // Sends the Android ID held statically by AndroidIdObserver and
                            // extracts the "result" field of the reply.
                            result = Utils.parseJsonObject(tkConnection.sandDeviceId(AndroidIdObserver.android_id)).getString("result");
                            break;
                    }

                } catch (Exception e) {
                    // The exception leaves result null, which onPostExecute reports with the
                    // ae_token_fail message for either action.
                    Log.e("error", "network error");
                }
            } else {
                result = "no network";
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                switch (action) {

                    case "AEToken":
                        if (result != "no network") {
                            Log.d("getToken", result);

                            // The token is saved to preferences because createAccount re-reads it
                            // from there rather than from a field.
                            sharedPreferences.edit().putString("ae_token", result).commit();
                            token = result;

                            // Starts the chain clearTempAccount, then createAccount, then
                            // checkFeedback and setManagedConfiguration.
                            clearTempAccount();
                        }else {
                            failSafe(getString(R.string.enable_connection));
                        }
                        break;

                    case "DeviceId":
                        if (result != "no network") {
                            Log.d("reSandDeviceId", result);

                            // Any non-null reply other than the offline marker leads to hand-off,
                            // whatever its value.
                            DPCToMainActivity();
                        }else {
                            failSafe(getString(R.string.enable_connection));
                        }
                        break;
                }
            } else {
                failSafe(getString(R.string.ae_token_fail));
            }
        }

        /**
         * Prepares the work environment through the dpcsupport library; success continues to
         * createAccount, and failure closes the dialog and swaps the next button for refresh.
         */
        private void clearTempAccount(){
            final AndroidForWorkAccountSupport androidForWorkAccountSupport =
                    new AndroidForWorkAccountSupport(getApplicationContext(),deviceAdminReceiver.getComponentName(getApplicationContext()));
            androidForWorkAccountSupport.ensureWorkingEnvironment(new WorkingEnvironmentCallback() {
                @Override
                public void onSuccess() {
                    Log.d("clear Temp Account", "true");
                    createAccount();
                }

                @Override
                public void onFailure(Error error) {
                    Log.d("clear Temp Account", "fail");

                    progressDialog.dismiss();

                    btn_next.setVisibility(View.GONE);
                    btn_refresh.setVisibility(View.VISIBLE);
                }
            });
        }

        private void createAccount(){

            final Activity toastUse = DevicePolicyController.this;

            // With no stored token nothing is started and the progress dialog stays open.
            token = sharedPreferences.getString("ae_token", null);

            try {
                if(token != null) {
                    final AndroidForWorkAccountSupport androidForWorkAccountSupport =
                            new AndroidForWorkAccountSupport(getApplicationContext(),deviceAdminReceiver.getComponentName(getApplicationContext()));

                    androidForWorkAccountSupport.addAndroidForWorkAccount(token, new WorkAccountAddedCallback() {
                        @Override
                        public void onAccountReady(Account account, String str) {
                            Log.d("add Account", "success");

                            // toastUse is the activity captured before the callback, so the Toast
                            // has an activity context.
                            Toast.makeText(toastUse, getString(R.string.ae_account_success), Toast.LENGTH_SHORT).show();

                            // Starts the 30-second wait for the DeviceId event, then turns on
                            // managed configurations.
                            checkFeedback();
                            setManagedConfiguration();
                        }

                        @Override
                        public void onFailure(Error error) {
                            Log.d("add Account error", error.toString());
                            failSafe(getString(R.string.ae_account_fail));
                        }
                    });
                }
            }catch (Exception e){
                failSafe(getString(R.string.ae_account_fail));
            }
        }

        private void setManagedConfiguration(){
            Log.d("into managedConfig", "true");
            ManagedConfigurationsSupport managedConfigurationsSupport =
                    new ManagedConfigurationsSupport(
                            getApplicationContext(),
                            deviceAdminReceiver.getComponentName(getApplicationContext())
                    );
            managedConfigurationsSupport.enableManagedConfigurations();
        }

        private void checkFeedback(){
            timer = new Timer();
            dpcTimeTask = new DPCTimeTask();
            // Each wait counts its own 30 ticks.
            time = 0;
            // No delay and a period of 1000 ms, so 30 ticks take about 30 s. The Timer is cancelled
            // when the wait ends or the screen is destroyed.
            timer.schedule(dpcTimeTask,0,1000);
        }
    }

    /**
     * Closes the progress dialog and reports fail_msg in an alert; if the alert cannot be shown, a
     * long Toast carries the message instead.
     */
    private void failSafe(String fail_msg) {

        if (progressDialog != null)
            progressDialog.dismiss();

        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(DevicePolicyController.this);
            builder.setTitle(getString(R.string.register_failed));
            builder.setMessage(fail_msg);
            builder.setNegativeButton(getString(R.string.yes), null);
            builder.show();
        } catch (Exception ex) {
            Log.d("error", "system left the app so you can only use Toast");
            Toast.makeText(DevicePolicyController.this, fail_msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs on the Timer's thread once a second; at tick 30 it stops the Timer, and UI changes are
     * posted with runOnUiThread.
     */
    class DPCTimeTask extends TimerTask {
        @Override
        public void run() {
            time++;
            Log.d("Time",""+time);

            if(time >= 30){
                timer.cancel();

                if (progressDialog != null)
                    progressDialog.dismiss();

                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Refresh is offered only when an Android ID is known, since refresh
                            // resends that ID; the literal string "null" also counts as unknown.
                            if (AndroidIdObserver.android_id != null && !AndroidIdObserver.android_id.equals("null")) {
                                btn_next.setVisibility(View.GONE);
                                btn_refresh.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e("DPC Activity", "error");
                }
            }
        }
    }
}
