/*
 * Runs the device enrollment screen. The user enters server, credentials and an optional domain;
 * on Agree, isEnrollment checks whether registration may proceed, then RegisterTask fetches the
 * device policy, sends the registration with the Wi-Fi MAC address and stores the reply in the
 * "data" preferences. On every resume, app restrictions from another MDM are checked first, and
 * when they name a recognized MDM, those values are saved and MainActivity starts without a manual
 * registration. A successful registration leads to DevicePolicyController, to Knox license
 * activation, or to MainActivity with isDPCProcess set to 3; a failure shows a dialog chosen from
 * flags the task sets. The activity and RegisterTask share the entered values, these flags and the
 * preferences through the activity's fields.
 */
package tw.cydetec.geofence;

import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import tw.cydetec.geofence.parameter.EnrollParameter;
import tw.cydetec.geofence.util.ActivityParam;
import tw.cydetec.geofence.util.ConcurrentAsyncTask;
import tw.cydetec.geofence.util.Utils;

public class Register extends AppCompatActivity
{
    private static final String TAG = "Register";
    TextView titlePassword;
    /**
     * Preferences file "data" that holds the registration results; RegisterTask wipes it before
     * every attempt.
     */
    SharedPreferences DataSharedPreferences;
    private EditText inputServer;
    private EditText inputPort;
    private EditText inputDomain;
    private EditText inputUsername;
    private EditText inputPassword;
    private ImageView ivEyeClick;
    private RelativeLayout rlEye;
    Button btnAgree;
    Button btnCancel;
    CheckBox checkIsDomain;

    DevicePolicyManager devicePolicyManager;
    ComponentName componentName;

    ProgressDialog progressDialog;

    /**
     * Copies of the form fields taken when Agree is pressed; saveData persists them, and
     * isUseOtherMDM overwrites server and port.
     */
    String server;
    String port;
    String domain;
    String username;
    String password;

    /**
     * Saved by saveData: set to ENROLLED on the other-MDM path, or to the server's enroll status
     * in registerDone.
     */
    String enroll = "";


    String userDisplayName = "";
    String enrollID;
    String isGPSLocation;
    String locationNumber;
    String enrollStatus = "";
    String result = "";
    boolean isAE = false;
    /**
     * Failure causes set by RegisterTask; registerFail shows the first one set, in the order
     * connection, credentials, device limit, root, and clears it.
     */
    boolean connectionError = false;
    boolean usernamePasswordError = false;
    /**
     * True means the next tap on the eye reveals the password, so the first tap switches to plain
     * text and the open-eye icon.
     */
    boolean isPasswordVisible = true;
    boolean rootPhone = false;
    boolean overMaxDevice;

    //other mdm Register use
    String mdmType = "";
    String userId = "";
    String UDID = "";
    /**
     * Set by isEnrollment when a Knox license manager instance is obtained; nextActivity then
     * activates a license instead of moving on.
     */
    boolean isSupportKnox = false;
    KnoxEnterpriseLicenseManager klmManager;

    /**
     * Shared connection whose server and port are set on Agree, before RegisterTask calls get and
     * register on it.
     */
    private TkConnection tkConnection;
    TKCrashHandler tkCrashHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The crash handler is installed only when Utils.writePermission returns true for this
        // package.
        if (Utils.writePermission(getPackageManager(), getPackageName()))
        {
            tkCrashHandler = TKCrashHandler.instance();
            tkCrashHandler.init(this.getApplicationContext());
        }

        Log.d(TAG,"onCreate");
        if(getSupportActionBar() != null)
        {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_register);
        // 初始化
        devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        // Admin component used by onResume's admin request; isEnrollment and getMacAddress query
        // device-owner status through the same DevicePolicyManager.
        componentName = new ComponentName(this, deviceAdminReceiver.class);
        DataSharedPreferences = getApplication().getSharedPreferences("data", MODE_PRIVATE);
        initial();
        tkConnection = new TkConnection();

        // Display height over width decides whether the text sizes of the fields are reset below.
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        double ratio = (metrics.heightPixels/metrics.widthPixels);
        Log.d(TAG,"height:" + metrics.heightPixels + "ratio:" + ratio);

        if(ratio > 1.3)
        {
            inputServer.setTextSize(inputServer.getTextSize());
            inputPort.setTextSize(inputPort.getTextSize());
            inputDomain.setTextSize(inputDomain.getTextSize());
            inputUsername.setTextSize(inputUsername.getTextSize());
            inputPassword.setTextSize(inputPassword.getTextSize());
        }

        // Listeners are attached only after initial has bound every view they touch.
        clickEvent();
    }

    /**
     * Binds the views, hides the port row and hands the lowercased default server string, together
     * with the views whose look may vary, to CustomStyle.setRegisterPage.
     */
    private void initial()
    {
        titlePassword = findViewById(R.id.textViewPassword);
        inputServer = findViewById(R.id.editText_Server);
        inputPort = findViewById(R.id.editText_Port);
        inputDomain = findViewById(R.id.editText_Domain);
        inputUsername = findViewById(R.id.editText_UserName);
        inputPassword = findViewById(R.id.editText_Password);
        checkIsDomain = findViewById(R.id.checkboxisdomain);
        btnAgree = findViewById(R.id.button_agree_re);
        btnCancel = findViewById(R.id.button_cancel_re);
        rlEye = findViewById(R.id.rl_layout_eye);
        ivEyeClick = findViewById(R.id.iv_eye_click);

        LinearLayout rowDomain = findViewById(R.id.rowDomain);
        LinearLayout rowPort = findViewById(R.id.rowPort);
        LinearLayout rowServer = findViewById(R.id.rowServer);
        rowPort.setVisibility(View.GONE);
        String registerDefaultServer = getString(R.string.register_default_server).toLowerCase();
        CustomStyle.setRegisterPage(registerDefaultServer,new View[]{
                titlePassword, rlEye, rowServer, rowDomain, checkIsDomain, inputDomain, inputPassword});
    }

    private void clickEvent()
    {
        // Checking the box shows the domain row filled with the default domain; unchecking it
        // hides the row and empties the field, so an empty domain is sent.
        checkIsDomain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    findViewById(R.id.rowDomain).setVisibility(View.VISIBLE);
                    inputDomain.setText(R.string.register_default_domain);
                }
                else
                {
                    findViewById(R.id.rowDomain).setVisibility(View.GONE);
                    inputDomain.setText("");
                }
            }
        });

        btnAgree.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                server = inputServer.getText().toString();
                port = inputPort.getText().toString();
                domain = inputDomain.getText().toString();
                username = inputUsername.getText().toString();
                password = inputPassword.getText().toString();

                // Domain is optional, but port is required even though initial hides its row; any
                // blank required field only produces the fill_data toast.
                if (!"".equals(inputServer.getText().toString().trim()) &&
                    !"".equals(inputPort.getText().toString().trim()) &&
                    !"".equals(inputUsername.getText().toString().trim()) &&
                    !"".equals(inputPassword.getText().toString().trim()))
                {
                    // isEnrollment returns 0, 1 or 2 to refuse with a message; only 3 goes on to
                    // registration.
                    switch (isEnrollment())
                    {
                        case 0:
                            Toast.makeText(Register.this, R.string.not_device_owner_enrollment_msg, Toast.LENGTH_SHORT).show();
                            break;
                        case 1:
                            Toast.makeText(Register.this, R.string.must_private_enrollment_msg, Toast.LENGTH_SHORT).show();
                            break;
                        case 2:
                            Toast.makeText(Register.this, R.string.disable_enrollment_msg, Toast.LENGTH_SHORT).show();
                            break;
                        case 3:
                            // Spaces are removed before the server goes to the connection, e.g.
                            // "my host" becomes "myhost", and this stripped value is what saveData
                            // stores later.
                            server = server.replaceAll(" ", "");
                            tkConnection.setServer(server);
                            tkConnection.setPort(port);
                            // 註冊
                            ConcurrentAsyncTask.execute(new RegisterTask(),
                                    domain,
                                    username,
                                    password,
                                    getMacAddress(),
                                    null);
                            // 跳出提示文字，註冊
                            showProgressDialog();
                            break;
                    }
                }
                else
                {
                    Toast.makeText(Register.this, getString(R.string.fill_data), Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Closes this and every activity below it in the task; this is the only way out,
                // since back is disabled.
                finishAffinity();
            }
        });

        rlEye.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Swaps between plain and masked text and the matching icon, then flips the flag;
                // for a non-empty field the cursor is placed at the length of the trimmed text.
                if (isPasswordVisible)
                {
                    ivEyeClick.setImageResource(R.mipmap.icon_eye_open);
                    inputPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                else
                {
                    ivEyeClick.setImageResource(R.mipmap.icon_eye_close);
                    inputPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                isPasswordVisible = !isPasswordVisible;
                inputPassword.postInvalidate();
                String passwordText = inputPassword.getText().toString().trim();
                if (!TextUtils.isEmpty(passwordText))
                {
                    inputPassword.setSelection(passwordText.length());
                }
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d(TAG,"onResume");
        // Restrictions from another MDM are checked on every resume; for a recognized one the
        // values are saved, and MainActivity starts with isDPCProcess 3 only if that commit
        // succeeds.
        if (isUseOtherMDM())
        {
            saveData(DataSharedPreferences);
            hideProgressDialog();
            if (DataSharedPreferences.edit().putInt("isDPCProcess", 3).commit())
            {
                startActivity(new Intent(this, MainActivity.class));
            }
        }
        else
        {
            // 需再請求一次安裝系統管理員權限
            if (!devicePolicyManager.isAdminActive(componentName))
            {
                Intent startIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                startIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
                startActivity(startIntent);
            }
        }
    }

    //將註冊資料存入SharedPreferences
    void saveData(SharedPreferences DataSharedPreferences)
    {
        // 存註冊者資訊
        DataSharedPreferences.edit()
                             .putString("server", server)
                             .putString("userdisplayname", userDisplayName)
                             .putString("enroll", enroll)
                             .putString("port", port)
                             .putString("enrollID", enrollID)
                             .putString("domain", domain)
                             .putString("username", username)
                             .putString("password", password)
                             .putString("locationnumber", locationNumber)
                             .putString("isGPSLocation", isGPSLocation)
                             .putString("mdmType", mdmType)
                             .putString("userId", userId)
                             .putString("UDID", UDID)
                             .commit();

        // commit writes synchronously, so these reads show what was stored; fields still null,
        // such as enrollID on the other-MDM path, are removed rather than stored.
        try
        {
            // 確認存檔完成
            Log.d("server", DataSharedPreferences.getString("server", server));
            Log.d("displayName", DataSharedPreferences.getString("userdisplayname", userDisplayName));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new non-cancelable dialog on each call; hideProgressDialog dismisses only the most
     * recent one.
     */
    private void showProgressDialog()
    {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.register_wait));
        progressDialog.show();
    }

    private void hideProgressDialog()
    {
        progressDialog.dismiss();
    }

    /**
     * As device owner on Android N or later, the address comes from DevicePolicyManager; otherwise
     * the hardware bytes of wlan0 are formatted as colon-separated uppercase hex, e.g. bytes 0x0A,
     * 0x1B, 0x2C give "0A:1B:2C". A wlan0 without a hardware address yields an empty string, while
     * a device owner below N, a missing wlan0 or any exception falls through to the fixed fallback
     * at the end.
     */
    public String getMacAddress()
    {
        try
        {
            boolean isOwner = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                              devicePolicyManager.isDeviceOwnerApp(getPackageName());

            if (isOwner)
            {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    return devicePolicyManager.getWifiMacAddress(deviceAdminReceiver.getComponentName(getApplicationContext()));
                }
            }
            else
            {
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface ni : interfaces)
                {
                    if (ni.getName().equalsIgnoreCase("wlan0"))
                    {
                        byte[] macBytes = ni.getHardwareAddress();
                        if (macBytes == null)
                        {
                            return "";
                        }

                        StringBuilder res1 = new StringBuilder();
                        for (byte b : macBytes)
                        {
                            res1.append(String.format("%02X:", b));
                        }

                        // Drops the colon appended after the last byte; the guard skips an empty
                        // byte array.
                        if (res1.length() > 0)
                        {
                            res1.deleteCharAt(res1.length() - 1);
                        }
                        return res1.toString();
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return "02:00:00:00:00:00";
    }

    // 檢查是否有其他MDM註冊資訊
    private boolean isUseOtherMDM()
    {
        // Port is forced to 8443 on every call, before any check, so each resume resets it even
        // when false is returned.
        port = "8443";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            RestrictionsManager restrictionsManager = (RestrictionsManager) this.getSystemService(RESTRICTIONS_SERVICE);
            // Managed configuration for this app; it is read only from Lollipop on, and a null
            // bundle means false.
            Bundle bundle = restrictionsManager.getApplicationRestrictions();

            if (null != bundle)
            {
                if (bundle.containsKey("mdmType"))
                {
                    String mdm = bundle.getString("mdmType");
                    // Both the full name and the short code map to the same mdmType and set enroll
                    // to ENROLLED; any other value leaves mdmType and enroll as they were.
                    switch (mdm)
                    {
                        case "AirWatch":
                        case "AW":
                            mdmType = "AirWatch";
                            enroll = "ENROLLED";
                            break;
                        case "MobileIron":
                        case "MI":
                            mdmType = "MobileIron";
                            enroll = "ENROLLED";
                            break;
                    }
                }
                else
                {
                    mdmType = "";
                }

                // Each missing key becomes an empty string; the token is stored as server_token
                // only for a recognized MDM.
                server = bundle.containsKey("mdmServer") ? bundle.getString("mdmServer") : "";
                userId = bundle.containsKey("userId") ? bundle.getString("userId") : "";
                userDisplayName = bundle.containsKey("displayName") ? bundle.getString("displayName") : "";
                UDID = bundle.containsKey("UDID") ? bundle.getString("UDID") : "";
                String token = bundle.containsKey("token") ? bundle.getString("token") : "";

                // For a recognized MDM the dialog shown here is dismissed by onResume right after
                // true is returned, while the company logo is fetched from the given server on the
                // fixed port.
                if (mdmType.equals("AirWatch") || mdmType.equals("MobileIron"))
                {
                    showProgressDialog();

                    DataSharedPreferences.edit().putString("server_token", token).commit();

                    String urlDefault = "https://" + server + ":" + port + "/Core/images/device_logo.png";
                    DownCompanyLogo downCompanyLogo = new DownCompanyLogo(getApplicationContext());
                    downCompanyLogo.execute(urlDefault);

                    return true;
                }
            }
        }

        return false;
    }

    // 檢查註冊模式 1: Private模式， 3:允許註冊，0:Device Owner模式註冊不允許發生在 Private Profile
    // 2:不允許手動註冊
    private int isEnrollment()
    {
        // prohibit manual enrollment on this server
        if (server.equals("enroll.corp.example"))
        {
            // The one server name checked here refuses manual enrollment outright, before any
            // version check.
            return 2;
        }

        // Above P means API 29 or later; only then, and only when this app is not device owner, is
        // Knox probed. E.g. API 29 without Knox gives 1, API 30 without Knox gives 0, and Knox
        // present gives 3 with isSupportKnox set.
        boolean isHigher10 = Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
        if (isHigher10 && !devicePolicyManager.isDeviceOwnerApp(getPackageName()))
        {
            try
            {
                klmManager = KnoxEnterpriseLicenseManager.getInstance(getApplicationContext());
                Log.d(TAG,"This device supports Knox SDK.");
                isSupportKnox = true;
                return 3;
            }
            catch (Exception e)
            {
                Log.d(TAG,"This device not supports Knox SDK.");
                // Android 10
                if (Build.VERSION.SDK_INT == 29)
                {
                    return 1;
                }
                else
                {
                    return 0;
                }
            }
        }
        return 3;
    }

    /**
     * The empty body swallows the back button, so the screen can be left only through Cancel or a
     * completed registration.
     */
    @Override
    public void onBackPressed()
    {
        // disable go back
    }

    /**
     * Runs the policy fetch and the registration off the main thread, then on the main thread
     * parses the reply and routes to registerDone or registerFail through the activity's shared
     * fields.
     */
    class RegisterTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            // Every stored preference is wiped before each attempt, so nothing from an earlier
            // registration or from the other-MDM path survives, server_token included.
            DataSharedPreferences.edit().clear().commit();

            String parameter = null;
            String register = null;

            try
            {
                // 取得裝置政策參數
                parameter = tkConnection.get("/Core/1/device/policy");
                Log.d("parameterResult",parameter );
                Log.d("parameter", "get page parameter");

                // A non-empty default server string marks the server as new, both in the static
                // MainActivity flag and in preferences; this runs only when the policy fetch did
                // not throw.
                if (!TextUtils.isEmpty(getString(R.string.register_default_server)))
                {
                    MainActivity.customIsNewServer = true;
                    DataSharedPreferences.edit().putBoolean("customIsNewServer", true).commit();
                }
            }
            catch (TkException e)
            {
                Log.d("no parameter", "your server not support function");
            }

            ActivityParam ap = new ActivityParam();

            // A failed fetch leaves parameter null, and it is still passed on; element 1 of the
            // returned array is the root flag.
            boolean[] parameterResult = ap.saveParamToSpf(parameter, DataSharedPreferences ,true);
            rootPhone = parameterResult[1];
            Log.d("isRootPhone",""+rootPhone);


            // On a rooted device no registration is sent, and null comes back without
            // connectionError, so registerFail falls through to the root message.
            if (!rootPhone)
            {
                try
                {
                    // With the network off, register stays null, which is reported as a connection
                    // error just like a thrown TkException.
                    if (Utils.isNetworkOn())
                    {
                        // 註冊要求
                        register = tkConnection.register(params[0], //domain
                                                         params[1], //username
                                                         params[2], //password
                                                         params[3]); //macAddress
                    }
                }
                catch (TkException e)
                {
                    e.printStackTrace();
                }

                if (register == null)
                {
                    connectionError = true;
                }
            }

            return register;
        }

        @Override
        protected void onPostExecute(String register)
        {
            // 註冊結果
            EnrollParameter enrollParameter = null;

            if (register == null)
            {
                enrollParameter = null;
            }
            else
            {
                try
                {
                    // The JSON reply maps onto EnrollParameter, and its result string picks the
                    // outcome; a parse exception is printed and leaves result as it was.
                    Gson gson = new Gson();
                    enrollParameter = gson.fromJson(register, EnrollParameter.class);
                    result = enrollParameter.getResult();
                    Log.d("result", result);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            // A FAIL reply with error code 100 means the device limit was reached; any other code
            // is reported as a username or password error.
            if ("FAIL".equalsIgnoreCase(result) && enrollParameter != null)
            {
                try
                {
                    int errorCode = enrollParameter.getErrorCode();
                    if (errorCode == 100)
                    {
                        overMaxDevice = true;
                    }
                    else
                    {
                        usernamePasswordError = true;
                    }
                }
                catch (Exception e)
                {
                    Log.d("error_code", "null");
                    e.printStackTrace();
                }
            }

            // Only the exact string OK counts as success, while FAIL above is matched
            // case-insensitively.
            if ("OK".equals(result))
            {
                registerDone(enrollParameter);
            }
            else
            {
                hideProgressDialog();
                registerFail();
            }
        }

        /**
         * Fetches the company logo from the registered server and port, stores the token, the
         * Android Enterprise flag and the user details, then saves the form data and chooses the
         * next screen.
         */
        private void registerDone(EnrollParameter enrollParameter)
        {
            // 取得公司圖標
            String urlDefault = "https://" + server + ":" + port + "/Core/images/device_logo.png";
            DownCompanyLogo downCompanyLogo = new DownCompanyLogo(getApplicationContext());
            downCompanyLogo.execute(urlDefault);

            try
            {
                DataSharedPreferences.edit().putString("server_token", enrollParameter.getToken()).commit();
                DataSharedPreferences.edit().putBoolean("isAndroidEnterprise", enrollParameter.isAndroidEnterprise()).commit();

                isAE = enrollParameter.isAndroidEnterprise();

                userDisplayName = enrollParameter.getDisplayName();
                DataSharedPreferences.edit().putString("userdisplayname", userDisplayName).commit();

                //取得Enroll status
                enroll = enrollParameter.getStatus().getEnrollStatus();
                enrollID = enrollParameter.getEnrollID();
                isGPSLocation = String.valueOf(enrollParameter.isGPSLocation());
                // locationnumber is the list size as text, and the same list drives the loop
                // below.
                locationNumber = String.valueOf((enrollParameter.getLocationList()).size());
                Log.d("locationNumber", locationNumber);

                // Each location is stored under indexed keys, e.g. two locations give longitude0,
                // latitude0, radius0 and longitude1, latitude1, radius1 with locationnumber "2".
                for (int i = 0; i < enrollParameter.getLocationList().size(); i++)
                {
                    DataSharedPreferences.edit()
                            .putString("longitude" + i, enrollParameter.getLocationList().get(i).getLongitude())
                            .commit();
                    DataSharedPreferences.edit()
                            .putString("latitude" + i, enrollParameter.getLocationList().get(i).getLatitude())
                            .commit();
                    DataSharedPreferences.edit()
                            .putString("radius" + i, enrollParameter.getLocationList().get(i).getRadius().toString())
                            .commit();
                }
            }
            catch (Exception e)
            {
                // An exception skips the remaining stores, but saveData below still runs with
                // whatever fields were already set.
                e.printStackTrace();
            }


            // Persists enroll, enrollID, locationnumber and isGPSLocation gathered above, together
            // with the typed server, port and credentials.
            saveData(DataSharedPreferences);
            DataSharedPreferences.edit().putBoolean("isHomeIsolationRequired", enrollParameter.isHomeIsolationRequired()).commit();
            Log.d("註冊成功！ ", enrollStatus);

            // A device owner with an Android Enterprise account goes on to the policy task and
            // DevicePolicyController; every other case, including API levels below 18, goes
            // through nextActivity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                boolean isOwner = devicePolicyManager.isDeviceOwnerApp(getPackageName());
                if (isOwner && isAE)
                {
                    AndroidEnterprisePolicyTask androidEnterprisePolicyTask = new AndroidEnterprisePolicyTask(getApplicationContext());
                    androidEnterprisePolicyTask.execute();
                    hideProgressDialog();
                    finish();

                    Intent intent = new Intent(getApplicationContext(), DevicePolicyController.class);
                    startActivity(intent);
                }
                else
                {
                    nextActivity();
                }
            }
            else
            {
                nextActivity();
            }
        }

        private void nextActivity()
        {
            // With Knox, only the license activation is attempted here: the dialog stays up, no
            // activity is started, and a failure is only logged.
            if (isSupportKnox)
            {
                try
                {
                    // activate Knox license
                    klmManager.activateLicense("KNOX_LICENSE_KEY_PLACEHOLDER");
                }
                catch (Exception e)
                {
                    Log.d(TAG,"can't enable Activate License");
                }
            }
            else
            {
                hideProgressDialog();
                finish();

                // cameraControl and isDPCProcess 3 go into one commit, and MainActivity starts
                // only if that commit returns true.
                if (DataSharedPreferences.edit().putString("cameraControl", "thinking").putInt("isDPCProcess", 3).commit())
                {
                    startActivity(new Intent(Register.this, MainActivity.class));
                }
            }
        }

        private void registerFail()
        {
            Log.d("註冊失敗！ ", enrollStatus);
            AlertDialog.Builder builder = new AlertDialog.Builder(Register.this);
            builder.setTitle(getString(R.string.register_failed));

            // Each flag is reset once shown, so a later attempt does not report a stale cause;
            // with none set, the unknown-error text is used.
            if (connectionError)
            {
                builder.setMessage(getString(R.string.connection_error));
                connectionError = false;
            }
            else if (usernamePasswordError)
            {
                builder.setMessage(getString(R.string.user_password_error));
                usernamePasswordError = false;
            }
            else if (overMaxDevice)
            {
                builder.setMessage(getString(R.string.over_max_device));
                overMaxDevice = false;
            }
            else if (rootPhone)
            {
                builder.setMessage(getString(R.string.root_msg));
                rootPhone = false;
            }
            else
            {
                builder.setMessage(getString(R.string.connection_unknown_error));
            }

            builder.setNegativeButton(getString(R.string.yes), null);
            builder.show();
        }
    }
}
