/*
 * Fetches an enterprise device policy on a background thread, parses the JSON reply with Gson,
 * stores it in three SharedPreferences files and then applies it through DevicePolicyManager.
 * doInBackground only makes the network call. onPostExecute runs on the main thread, parses the
 * reply, and passes a successful result to saveAEPolicyData. saveAEPolicyData writes every value
 * first and then reads the stored values back to apply them, so a value a later reply does not
 * rewrite keeps its earlier setting. Password quality and length are applied after every
 * successful reply; restrictions, app hiding, permission rules and the enterprise switches are
 * applied only when "isDPCProcess" is 2. Lists are stored as a count key plus indexed keys, for
 * example "disableAppNumber" with "disableManagedApp0", "disableManagedApp1".
 */
package tw.cydetec.geofence;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.UserManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

/**
 * Takes no input and reports no progress. The String result is the raw server reply, or null when
 * the call throws.
 */
public class AndroidEnterprisePolicyTask extends AsyncTask <Void,Void,String> {


    private Context context;
    private DevicePolicyManager devicePolicyManager;
    /**
     * "data" holds the passcode, compliance, debugging and permission-policy values and the
     * hidden-app flag. "MDMEnterprise" holds the enterprise switches. "appPermission" holds the
     * per-app permission entries.
     */
    private SharedPreferences sharedPreferences, spfMDMEnterprise, appPermissionList;

    /**
     * Every handle is resolved once here. The context is also kept, because each device call later
     * needs it to look up the admin component.
     */
    public AndroidEnterprisePolicyTask(Context c){
        context = c;
        sharedPreferences = context.getSharedPreferences("data", context.MODE_PRIVATE);
        spfMDMEnterprise = context.getSharedPreferences("MDMEnterprise", context.MODE_PRIVATE);
        appPermissionList = context.getSharedPreferences("appPermission", context.MODE_PRIVATE);
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    @Override
    protected String doInBackground(Void... voids) {
        // Only the network fetch runs off the main thread; all parsing, storing and device calls
        // happen later in onPostExecute.
        TkConnection tkConnection = new TkConnection();
        String res = null;
        // Any exception from the fetch is printed and swallowed, so the task returns null and
        // onPostExecute changes nothing.
        try{
            res = tkConnection.getAEPolicy();
            Log.d("AEPolicy","get");
        }catch (Exception e){
            e.printStackTrace();
        }
        return res;
    }

    @Override
    protected void onPostExecute(String s){
        // A null reply, which comes from a failed fetch, skips parsing entirely.
        if(s != null){
            Log.d("AEPolicyResult", s);
            Gson gson = new Gson();
            AEPolicyResult aePolicyResult;
            try {
                // Gson matches JSON keys to the field names of AEPolicyResult exactly, including
                // case, so a key must read "PasscodeContent" and not "passcodeContent". Keys it
                // does not know are ignored, and keys that are absent leave fields at false, 0 or
                // null.
                aePolicyResult = gson.fromJson(s, AEPolicyResult.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                // Malformed JSON returns here, before any preference is written.
                return;
            }

            // An empty reply, one that is not JSON, or a result other than "RESULT_OK" leaves
            // every stored value and device setting untouched.
            if(aePolicyResult != null && "RESULT_OK".equals(aePolicyResult.getResult())) {
                saveAEPolicyData(aePolicyResult);
            }
        }

    }

    /**
     * Stores and then applies one parsed policy. The later steps read from preferences rather than
     * from the parsed object, so they apply whatever is currently stored.
     */
    private void saveAEPolicyData(AEPolicyResult aePolicyResult){
        // Each write is committed separately and synchronously. If an exception occurs partway
        // through, the writes already made stay stored, the rest are skipped, only a log line
        // records it, and the apply steps below still run.
        try {
            sharedPreferences.edit().putBoolean("passcodeRequired", aePolicyResult.isPasscodeRequired()).commit();
            // Content and length are overwritten only when a passcode is required. With
            // PasscodeRequired false, an earlier "Numeric" with length 6 stays stored, and
            // setScreenPasswordRule applies it again.
            if (aePolicyResult.isPasscodeRequired()) {
                sharedPreferences.edit().putString("passcodeContent", aePolicyResult.getPasscodeContent()).commit();
                sharedPreferences.edit().putInt("passcodeLength", aePolicyResult.getPasscodeLength()).commit();
            }

            sharedPreferences.edit().putBoolean("compliancePolicyRequired", aePolicyResult.isCompliancePolicyRequired()).commit();
            // Rules, actions and the app list are only rewritten when compliance is required.
            // Otherwise the earlier values remain, but setCheckPasswordRule ignores them because
            // it reads the false flag saved above.
            if (aePolicyResult.isCompliancePolicyRequired()) {
                sharedPreferences.edit().putString("rules", aePolicyResult.getRules()).commit();
                sharedPreferences.edit().putString("actions", aePolicyResult.getActions()).commit();
                if (aePolicyResult.getDisableManagedApp() != null) {
                    // The count is what bounds later reads. A list ["a","b"] stores count 2 with
                    // disableManagedApp0 and disableManagedApp1. A later one-item list rewrites
                    // count and index 0 and leaves index 1 in place, unread.
                    sharedPreferences.edit().putInt("disableAppNumber", aePolicyResult.getDisableManagedApp().size()).commit();
                    for (int i = 0; i < aePolicyResult.getDisableManagedApp().size(); i++) {
                        sharedPreferences.edit().putString(("disableManagedApp" + i), aePolicyResult.getDisableManagedApp().get(i)).commit();
                    }
                } else {
                    // A missing list stores count 0, so hiddenApps loops zero times.
                    sharedPreferences.edit().putInt("disableAppNumber", 0).commit();
                }
            }

            // Both values are written on every reply. If either key is missing from the JSON, Gson
            // yields false, and setUserRestriction then adds the matching restriction.
            sharedPreferences.edit().putBoolean("allowedUSBDebugging", aePolicyResult.getAllowedUSBDebugging()).commit();
            sharedPreferences.edit().putBoolean("allowedUnknownSourceApp", aePolicyResult.getAllowedUnknownSourceApp()).commit();

            // A missing "PermissionPolicy" stores null, and SharedPreferences treats putString
            // with null as removing the key. loadPermissionPolicy then falls back to "Prompt".
            sharedPreferences.edit().putString("permissionPolicy", aePolicyResult.getPermissionPolicy()).commit();
            if (aePolicyResult.getAppPermissionPolicy() != null) {
                // The size is written before the entries, and loadAppPermission uses it as the
                // loop bound.
                appPermissionList.edit().putInt("appPermissionPolicySize", aePolicyResult.getAppPermissionPolicy().size()).commit();
                saveAppPermission(aePolicyResult);
            } else {
                appPermissionList.edit().putInt("appPermissionPolicySize", 0).commit();
            }

            //for MDM enterprise
            saveMDMEnterprise(aePolicyResult);

        }catch (Exception e){
            Log.d("error","no setting AE policy");
        }

        // Runs after every successful reply, even when the "isDPCProcess" gate below fails.
        setScreenPasswordRule();

        // A stored value of 2 is required. Any other value, including the default 0 when the key
        // is absent, skips every step below.
        if(2 == sharedPreferences.getInt("isDPCProcess",0)) {
            setUserRestriction();
            // Depends on the disableManagedApp keys and the compliance values stored above.
            setCheckPasswordRule();
            loadPermissionPolicy();
            loadAppPermission();

            //for MDM
            loadMDMEnterprise();
            // This flag is read from the parsed object, not from preferences, because it is never
            // stored. It only acts on the reply that carries it.
            if(aePolicyResult.stopSingleApp){
                stopSingleAppMode();
            }

        }
    }

    /**
     * All 21 flags are written through one editor and one commit, so they land together, unlike
     * the separate commits above. Flags missing from the JSON are stored as false, which
     * loadMDMEnterprise treats as not allowed.
     */
    private void saveMDMEnterprise(AEPolicyResult aePolicyResult){
        spfMDMEnterprise.edit().putBoolean("android_AccountEnable" , aePolicyResult.android_AccountEnable)
                .putBoolean("android_AddUserEnable" , aePolicyResult.android_AddUserEnable)
                .putBoolean("android_BackupServiceEnable" , aePolicyResult.android_BackupServiceEnable)
                .putBoolean("android_BluetoothChangeEnable" , aePolicyResult.android_BluetoothChangeEnable)
                .putBoolean("android_CallPhoneEnable" , aePolicyResult.android_CallPhoneEnable)
                .putBoolean("android_ChromeEnable" , aePolicyResult.android_ChromeEnable)
                .putBoolean("android_GoogleAccountEnable" , aePolicyResult.android_GoogleAccountEnable)
                .putBoolean("android_GooglePlayEnable" , aePolicyResult.android_GooglePlayEnable)
                .putBoolean("android_InstallAppEnable" , aePolicyResult.android_InstallAppEnable)
                .putBoolean("android_KeyguardEnable" , aePolicyResult.android_KeyguardEnable)
                .putBoolean("android_MountPhysicalEnable" , aePolicyResult.android_MountPhysicalEnable)
                .putBoolean("android_RemoveAppEnable" , aePolicyResult.android_RemoveAppEnable)
                .putBoolean("android_RemoveAWAccountEnable" , aePolicyResult.android_RemoveAWAccountEnable)
                .putBoolean("android_RemoveUserEnable" , aePolicyResult.android_RemoveUserEnable)
                .putBoolean("android_ResetEnable" , aePolicyResult.android_ResetEnable)
                .putBoolean("android_ScreenCaptureEnable" , aePolicyResult.android_ScreenCaptureEnable)
                .putBoolean("android_SettingAppEnable" , aePolicyResult.android_SettingAppEnable)
                .putBoolean("android_StatusBarEnable" , aePolicyResult.android_StatusBarEnable)
                .putBoolean("android_SMSEnable" , aePolicyResult.android_SMSEnable)
                .putBoolean("android_USBTransferEnable" , aePolicyResult.android_USBTransferEnable)
                .putBoolean("android_WiFiChangeEnable" , aePolicyResult.android_WiFiChangeEnable).commit();
    }

    /**
     * Maps the stored content string to a DevicePolicyManager quality constant. A missing key
     * reads "Unspecified". A string that matches no case leaves the current quality as it is.
     */
    private void setScreenPasswordRule(){
        int passcodeLength = sharedPreferences.getInt("passcodeLength", 0);
        switch (sharedPreferences.getString("passcodeContent", "Unspecified")){
            case "Unspecified":
                devicePolicyManager.setPasswordQuality(deviceAdminReceiver.getComponentName(context) , DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
                break;
            case "Any":
                devicePolicyManager.setPasswordQuality(deviceAdminReceiver.getComponentName(context) , DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
                break;
            case "Numeric":
                devicePolicyManager.setPasswordQuality(deviceAdminReceiver.getComponentName(context) , DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
                break;
            case "Alphabetic":
                devicePolicyManager.setPasswordQuality(deviceAdminReceiver.getComponentName(context) , DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC);
                break;
            case "Alphanumeric":
                devicePolicyManager.setPasswordQuality(deviceAdminReceiver.getComponentName(context) , DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
                break;

        }
        // A length of 0, either stored or missing, leaves the device minimum unchanged. A stored 6
        // sets a minimum of 6.
        if(passcodeLength != 0) {
            devicePolicyManager.setPasswordMinimumLength(deviceAdminReceiver.getComponentName(context), passcodeLength );
        }
    }

    /**
     * Both keys default to true when absent, so a device that never received a policy has these
     * restrictions cleared rather than added.
     */
    private void setUserRestriction(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!sharedPreferences.getBoolean("allowedUnknownSourceApp" ,true)) {
                addUserRestriction("no_install_unknown_sources");
            } else {
                clearUserRestriction("no_install_unknown_sources");
            }

            if (!sharedPreferences.getBoolean("allowedUSBDebugging", true)) {
                addUserRestriction("no_debugging_features");
            } else {
                clearUserRestriction("no_debugging_features");
            }
        }
    }

    /**
     * Adds the named user restriction for this admin component; the version check repeats the
     * caller's check.
     */
    private void addUserRestriction(String type){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            devicePolicyManager.addUserRestriction(deviceAdminReceiver.getComponentName(context), type);
        }
    }
    /**
     * Clears the named restriction; clearing one that is not set has no effect.
     */
    private void clearUserRestriction(String type){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            devicePolicyManager.clearUserRestriction(deviceAdminReceiver.getComponentName(context), type);
        }
    }

    /**
     * Acts only on the single combination of compliance required, rule "isNotEncryped" and action
     * "DisableApp". Whether the keyguard is secure decides whether the listed apps are hidden or
     * shown again.
     */
    private void setCheckPasswordRule(){
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean compliancePolicyRequired = sharedPreferences.getBoolean("compliancePolicyRequired", false);
        String rules = sharedPreferences.getString("rules", null);
        String actions = sharedPreferences.getString("actions", null);

        // The rule and action strings are compared literally, with the exact spelling the server
        // sends.
        if(compliancePolicyRequired && "isNotEncryped".equals(rules) && "DisableApp".equals(actions)){
            // While no secure keyguard is set, every run hides the apps again and posts a new
            // notification.
            if(!km.isKeyguardSecure()){
                hiddenApps(true);
                sharedPreferences.edit().putBoolean("hiddenStatus", true).commit();
            }else{
                // "hiddenStatus" records that apps were hidden, so they are shown again only once
                // after a secure keyguard appears. Without the flag, every run would also unhide
                // apps that were never hidden.
                if(sharedPreferences.getBoolean("hiddenStatus", false)){
                    hiddenApps(false);
                    sharedPreferences.edit().putBoolean("hiddenStatus", false).commit();
                }

            }
        }
    }

    /**
     * A missing key reads "Prompt". Any other unmatched string leaves the device policy unchanged,
     * and below API 23 nothing is set.
     */
    private void loadPermissionPolicy(){
        switch (sharedPreferences.getString("permissionPolicy", "Prompt")){
            case "Grant":
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    setPermissionPolicy(DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT);
                }
                break;
            case "Deny":
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    setPermissionPolicy(DevicePolicyManager.PERMISSION_POLICY_AUTO_DENY);
                }
                break;
            case "Prompt":
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    setPermissionPolicy(DevicePolicyManager.PERMISSION_POLICY_PROMPT);
                }
                break;
        }
    }

    /**
     * Applies one of the PERMISSION_POLICY constants device-wide for runtime permission requests.
     */
    private void setPermissionPolicy(int policy){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            devicePolicyManager.setPermissionPolicy(deviceAdminReceiver.getComponentName(context), policy);
        }
    }

    /**
     * hidden=true hides the stored packages and posts the notification first. hidden=false shows
     * them again.
     */
    private void hiddenApps(boolean hidden) {
        // The notification is posted before any app is hidden, and only when hiding.
        if(hidden){
            showNotification();
        }
        // The count is read again from preferences on each pass, and null entries are skipped.
        // Each app's failure is caught and logged on its own, so one missing package does not stop
        // the rest.
        for(int i = 0;i<sharedPreferences.getInt("disableAppNumber",0);i++){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String packageName = sharedPreferences.getString(("disableManagedApp" + i), null);
                if(packageName != null){
                    try{
                        devicePolicyManager.setApplicationHidden(deviceAdminReceiver.getComponentName(context) , packageName, hidden);
                    }catch(Exception e){
                        Log.e("hiddenError", "This app:"+ packageName + " not exist");
                    }
                }
            }
        }
    }

    /**
     * Tells the user that apps were hidden. On API 26 and later a channel must exist before
     * posting, and creating the same channel id again does not add a second channel.
     */
    private void showNotification(){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel("hidden_alarm", "Hidden App Notification", importance);
            notificationChannel.setDescription("Hidden App");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Title and ticker share one string resource, and auto-cancel removes the notification
        // when it is tapped.
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.camera_white)
                .setTicker(context.getString(R.string.lockcamera_service))
                .setContentTitle(context.getString(R.string.lockcamera_service))
                .setContentText(context.getString(R.string.ae_hiddenApp_msg))
                .setAutoCancel(true);



        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setChannelId("hidden_alarm");
        }

        Notification notification = builder.build();
        // The fixed id 0 replaces any earlier notification this app posted with id 0, so repeated
        // hiding shows one notice rather than a stack.
        notificationManager.notify(0, notification);
    }

    /**
     * Stores three indexed keys per entry. The productId is stored under "packageName", and that
     * is how the device call treats it.
     */
    private void saveAppPermission(AEPolicyResult aePolicyResult){
        for(int i = 0; i< aePolicyResult.getAppPermissionPolicy().size(); i++){
            appPermissionList.edit().putString("packageName" + i, aePolicyResult.getAppPermissionPolicy().get(i).getProductId()).commit();
            appPermissionList.edit().putString("permission" + i, aePolicyResult.getAppPermissionPolicy().get(i).getPermission()).commit();
            appPermissionList.edit().putString("policy" + i, aePolicyResult.getAppPermissionPolicy().get(i).getPolicy()).commit();
        }
    }

    /**
     * Entries beyond the stored size, left by a longer earlier list, are never read.
     */
    private void loadAppPermission(){
        for(int i = 0; i< appPermissionList.getInt("appPermissionPolicySize",0); i++){
            setPermissionGranState(appPermissionList.getString(("packageName" + i), null), appPermissionList.getString(("permission" + i), null), appPermissionList.getString(("policy" + i), null));
        }
    }

    /**
     * Maps "Prompt", "Grant" and "Deny" to the grant-state constants, and any other string to the
     * default state. For example, "Grant" becomes PERMISSION_GRANT_STATE_GRANTED for that package
     * and permission.
     */
    private void setPermissionGranState(String packageName, String permission, String policy){
        int status;
        switch (policy){
            case "Prompt":
                status = DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT;
                break;
            case "Grant":
                status = DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED;
                break;
            case "Deny":
                status = DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED;
                break;
            default:
                status = DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT;
        }
        // A failure from an unknown package or permission is logged and skipped, so the loop in
        // loadAppPermission goes on with the next entry.
        try{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                devicePolicyManager.setPermissionGrantState(deviceAdminReceiver.getComponentName(context), packageName, permission, status);
            }
        }catch (Exception e){
            Log.d("AppPermission error", "app is not exist");
            Log.d("AppPermission error", "Could not retrieve info about the permission");
        }
    }

    /**
     * The whole body runs only on API 26 or later. Below that, the stored switches are saved but
     * never applied.
     */
    private void loadMDMEnterprise() {
        // A stored true means the feature is allowed, and an absent key reads false, meaning not
        // allowed. Every call below inverts the flag except the backup call, which passes it
        // unchanged.
        Log.d("MDMEnterprise","load");
        //====================Android Enterprise===========================
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Hides the first fixed package when its flag is false, and the next call does the
            // same for the second package.
            appControlEnable("com.android.chrome", spfMDMEnterprise.getBoolean("android_ChromeEnable",false));

            // disable Google Play
            appControlEnable("com.android.vending", spfMDMEnterprise.getBoolean("android_GooglePlayEnable",false));

            //** Restriction
            // factory reset
            restrictionEnable(UserManager.DISALLOW_FACTORY_RESET,"android_ResetEnable");

            // call
            restrictionEnable(UserManager.DISALLOW_OUTGOING_CALLS,"android_CallPhoneEnable");

            // sms
            restrictionEnable(UserManager.DISALLOW_SMS,"android_SMSEnable");

            // add user
            restrictionEnable(UserManager.DISALLOW_ADD_USER,"android_AddUserEnable");

            // remove user
            restrictionEnable(UserManager.DISALLOW_REMOVE_USER, "android_RemoveUserEnable");

            // change user account
            restrictionEnable(UserManager.DISALLOW_MODIFY_ACCOUNTS, "android_AccountEnable");

            // setting app
            restrictionEnable(UserManager.DISALLOW_APPS_CONTROL, "android_SettingAppEnable");

            // install app
            restrictionEnable(UserManager.DISALLOW_INSTALL_APPS, "android_InstallAppEnable");

            // remove app
            restrictionEnable(UserManager.DISALLOW_UNINSTALL_APPS, "android_RemoveAppEnable");

            // disable Wi-Fi
            restrictionEnable(UserManager.DISALLOW_CONFIG_WIFI, "android_WiFiChangeEnable");

            // disable bluetooth
            restrictionEnable(UserManager.DISALLOW_BLUETOOTH, "android_BluetoothChangeEnable");

            // disable USB file transfer
            restrictionEnable(UserManager.DISALLOW_USB_FILE_TRANSFER, "android_USBTransferEnable");

            //mount physical media
            restrictionEnable(UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA, "android_MountPhysicalEnable");

            // disable screen catch
            devicePolicyManager.setScreenCaptureDisabled(deviceAdminReceiver.getComponentName(context), !spfMDMEnterprise.getBoolean("android_ScreenCaptureEnable",false));

            // disable add account
            devicePolicyManager.setAccountManagementDisabled(deviceAdminReceiver.getComponentName(context), "com.google", !spfMDMEnterprise.getBoolean("android_GoogleAccountEnable",false));
            // The second account type is governed by a different flag from the first, so the two
            // types can be blocked independently.
            devicePolicyManager.setAccountManagementDisabled(deviceAdminReceiver.getComponentName(context), "com.google.work", !spfMDMEnterprise.getBoolean("android_RemoveAWAccountEnable",false));

            // Disable Keyguard
            devicePolicyManager.setKeyguardDisabled(deviceAdminReceiver.getComponentName(context), !spfMDMEnterprise.getBoolean("android_KeyguardEnable",false));

            // Disable Status Bar
            devicePolicyManager.setStatusBarDisabled(deviceAdminReceiver.getComponentName(context), !spfMDMEnterprise.getBoolean("android_StatusBarEnable",false));

            // disable backup service
            devicePolicyManager.setBackupServiceEnabled(deviceAdminReceiver.getComponentName(context), spfMDMEnterprise.getBoolean("android_BackupServiceEnable",false));
        }
    }

    /**
     * The stored single-app flag is cleared and committed first, even on versions where the device
     * call below is skipped.
     */
    private void stopSingleAppMode() {
        spfMDMEnterprise.edit().putBoolean("androidFM_SingleAppEnable",false).commit();
        String[] packages = new String[] { "" };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Replaces the whole lock-task allow list with the array built above instead of
            // removing entries one at a time.
            devicePolicyManager.setLockTaskPackages(deviceAdminReceiver.getComponentName(context),packages); // exit single App mode
        }

    }

    /**
     * Shows or hides one package by its name. A true enable passes hidden=false to the device
     * call.
     */
    private void appControlEnable(String packageStr, boolean enable) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // enable=true makes the app visible. enable=false hides it.
            devicePolicyManager.setApplicationHidden(deviceAdminReceiver.getComponentName(context), packageStr, !enable);
        }
    }

        /**
         * A stored true clears the restriction, and false or an absent key adds it. For example,
         * "android_SMSEnable" set to false adds DISALLOW_SMS. A null key changes nothing and is
         * only logged.
         */
        private void restrictionEnable(String restrictionStr, String spfMDMEnterpriseKey) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (spfMDMEnterpriseKey != null) {
                if (spfMDMEnterprise.getBoolean(spfMDMEnterpriseKey, false)) {
                    devicePolicyManager.clearUserRestriction(deviceAdminReceiver.getComponentName(context), restrictionStr);
                } else {
                    devicePolicyManager.addUserRestriction(deviceAdminReceiver.getComponentName(context), restrictionStr);
                }
            } else {
                Log.d("error","spfMDMEnterpriseKey is null");
            }
        }

    }

    /**
     * Gson fills this class from the reply, so its field names are the JSON keys the server must
     * send.
     */
    private class AEPolicyResult{
        private String result;
        private String PasscodeContent;
        private String Actions;
        private boolean AllowedUnknownSourceApp;
        private boolean PasscodeRequired;
        private boolean CompliancePolicyRequired;
        private int PasscodeLength;
        /**
         * Read directly as a field by saveAEPolicyData; it has no getter and is never stored.
         */
        private boolean stopSingleApp;
        private String Rules;
        private boolean AllowedUSBDebugging;
        /**
         * This stays null when the key is absent, and saveAEPolicyData checks for null before
         * storing a count.
         */
        private List<String> DisableManagedApp = null;
        private String PermissionPolicy;
        /**
         * This stays null when the key is absent, in which case a permission list size of 0 is
         * stored.
         */
        private List<AppPermissionPolicy> appPermissionPolicy = null;

        //for MDM enterprise
        private boolean android_ChromeEnable,android_GooglePlayEnable,android_ResetEnable,
                android_CallPhoneEnable,android_SMSEnable,android_AddUserEnable,android_AccountEnable,
                android_SettingAppEnable,android_InstallAppEnable,android_RemoveAppEnable,
                android_WiFiChangeEnable,android_BluetoothChangeEnable,android_USBTransferEnable ,
                android_MountPhysicalEnable,android_ScreenCaptureEnable,android_GoogleAccountEnable,android_RemoveAWAccountEnable,
                android_KeyguardEnable,android_StatusBarEnable,android_BackupServiceEnable,android_RemoveUserEnable;

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }

        public String getPasscodeContent() {
            return PasscodeContent;
        }

        public void setPasscodeContent(String passcodeContent) {
            PasscodeContent = passcodeContent;
        }

        public String getActions() {
            return Actions;
        }

        public void setActions(String actions) {
            Actions = actions;
        }

        public boolean getAllowedUnknownSourceApp() {
            return AllowedUnknownSourceApp;
        }

        public void setAllowedUnknownSourceApp(boolean allowedUnknownSourceApp) {
            AllowedUnknownSourceApp = allowedUnknownSourceApp;
        }

        public boolean isPasscodeRequired() {
            return PasscodeRequired;
        }

        public void setPasscodeRequired(boolean passcodeRequired) {
            PasscodeRequired = passcodeRequired;
        }

        public boolean isCompliancePolicyRequired() {
            return CompliancePolicyRequired;
        }

        public void setCompliancePolicyRequired(boolean compliancePolicyRequired) {
            CompliancePolicyRequired = compliancePolicyRequired;
        }

        public int getPasscodeLength() {
            return PasscodeLength;
        }

        public void setPasscodeLength(int passcodeLength) {
            PasscodeLength = passcodeLength;
        }

        public String getRules() {
            return Rules;
        }

        public void setRules(String rules) {
            Rules = rules;
        }

        public boolean getAllowedUSBDebugging() {
            return AllowedUSBDebugging;
        }

        public void setAllowedUSBDebugging(boolean allowedUSBDebugging) {
            AllowedUSBDebugging = allowedUSBDebugging;
        }

        public List<String> getDisableManagedApp() {
            return DisableManagedApp;
        }

        public void setDisableManagedApp(List<String> disableManagedApp) {
            DisableManagedApp = disableManagedApp;
        }

        public String getPermissionPolicy() {
            return PermissionPolicy;
        }

        public void setPermissionPolicy(String permissionPolicy) {
            PermissionPolicy = permissionPolicy;
        }

        public List<AppPermissionPolicy> getAppPermissionPolicy() {
            return appPermissionPolicy;
        }

        public void setAppPermissionPolicy(List<AppPermissionPolicy> appPermissionPolicy) {
            this.appPermissionPolicy = appPermissionPolicy;
        }
    }

    /**
     * One per-app permission entry from the reply. productId is used as the package name, and
     * policy is one of "Prompt", "Grant" or "Deny", with any other value treated as the default
     * state.
     */
    private class AppPermissionPolicy{
        private String productId;
        private String permission;
        private String policy;

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getPermission() {
            return permission;
        }

        public void setPermission(String permission) {
            this.permission = permission;
        }

        public String getPolicy() {
            return policy;
        }

        public void setPolicy(String policy) {
            this.policy = policy;
        }
    }
}
