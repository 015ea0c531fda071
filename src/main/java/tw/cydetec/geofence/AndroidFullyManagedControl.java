/*
 * Fetches fully managed device settings from the server on a background thread, then applies them
 * on the main thread as device policy changes. doInBackground gets the raw reply from
 * TkConnection. onPostExecute parses it with Gson into FullyManagedResult and passes it on only
 * when result is "RESULT_OK". saveFullyManagedData compares each server flag with the copy kept in
 * the "MDMEnterprise" preferences, and on a change stores the new value before calling a loader
 * that reads the stored value back. Hidden launcher apps are recorded in "hiddenAppList" so that
 * showing later undoes exactly that set, and single-app mode pins one package through lock task.
 */
package tw.cydetec.geofence;

import android.app.ActivityOptions;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

public class AndroidFullyManagedControl extends AsyncTask<Void, Void, String> {
    private SharedPreferences sharedPreferences;
    private SharedPreferences spfMDMEnterprise;
    private DevicePolicyManager devicePolicyManager;
    /**
     * Holds "appCount" and the keys "app0" up to "app" + (count - 1), naming the packages this
     * class last hid; showAllApp reads them back.
     */
    private SharedPreferences hiddenAppList;
    private Context context;

    public AndroidFullyManagedControl(Context context) {
        this.context = context;
        this.sharedPreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        this.spfMDMEnterprise = context.getSharedPreferences("MDMEnterprise", Context.MODE_PRIVATE);
        this.hiddenAppList = context.getSharedPreferences("hiddenAppList", Context.MODE_PRIVATE);
        this.devicePolicyManager = (DevicePolicyManager) context.getSystemService(context.DEVICE_POLICY_SERVICE);
    }


    @Override
    protected String doInBackground(Void... voids) {
        TkConnection tkConnection = new TkConnection();
        String result = null;
        try {
            // Any exception leaves result null, which onPostExecute treats as nothing to apply.
            result = tkConnection.getFullyManaged();
            Log.d("FullyManaged","get");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result!=null){
            Log.d("FM_Result",result);
            Gson gson = new Gson();
            FullyManagedResult fullyManagedResult;
            try {
                fullyManagedResult = gson.fromJson(result,FullyManagedResult.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                return;
            }
            // A reply that is empty, not JSON, or whose result is not "RESULT_OK" changes no
            // stored setting or policy.
            if (fullyManagedResult != null && "RESULT_OK".equals(fullyManagedResult.result)){
                saveFullyManagedData(fullyManagedResult);
            }
        }
    }

    private void saveFullyManagedData(FullyManagedResult fullyManagedResult){
        try{
            // isDPCProcess defaults to 0, and only the value 2 lets any setting be applied; any
            // other value drops the whole reply.
            int setProfileOwnerFromDPC = sharedPreferences.getInt("isDPCProcess",0);
            if(2==setProfileOwnerFromDPC){
                // --------- Hidden Function
                boolean sp_hiddenApp = spfMDMEnterprise.getBoolean("androidFM_HideAllAppEnable",false);
                boolean hasHidden = fullyManagedResult.androidFM_HideAllAppEnable;
                // Acts only when the flag changes, so an unchanged reply neither hides nor shows
                // apps again, and a new keep-visible list arriving with an unchanged flag is not
                // applied.
                if(sp_hiddenApp!=hasHidden){
                    // Stored before loading because loadFM_HiddenFunc decides between hiding and
                    // showing from the stored flag, not from the reply.
                    spfMDMEnterprise.edit().putBoolean("androidFM_HideAllAppEnable",hasHidden).commit();
                    // With a null keep-visible list the new flag is still stored, but nothing is
                    // hidden; showing needs no list.
                    if(!hasHidden || fullyManagedResult.androidFM_NotHideAppList!=null){
                        loadFM_HiddenFunc(fullyManagedResult.androidFM_NotHideAppList);
                    }
                }

                // --------- Single App Func
                boolean sp_singleApp = spfMDMEnterprise.getBoolean("androidFM_SingleAppEnable",false);
                boolean isSingleApp = fullyManagedResult.androidFM_SingleAppEnable;
                // A new app name while single-app mode stays on is applied as well.
                if(sp_singleApp!=isSingleApp || (isSingleApp && !TextUtils.equals(fullyManagedResult.androidFM_SingleAppName,
                        spfMDMEnterprise.getString("androidFM_SingleAppName",null)))){
                    // Both values are committed first because loadFM_SingleAppMode and lockTask
                    // read the flag and the app name back from preferences.
                    spfMDMEnterprise.edit().putBoolean("androidFM_SingleAppEnable",isSingleApp)
                            .putString("androidFM_SingleAppName",fullyManagedResult.androidFM_SingleAppName)
                            .commit();
                    loadFM_SingleAppMode();
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void loadFM_HiddenFunc(ArrayList<String> notHideAppList){
        Log.d("loadFM_HiddenFunc","load");

        // Below Android O the new flag stays stored but no policy call is made, and the list of
        // hidden names is left as it was.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        boolean hide = spfMDMEnterprise.getBoolean("androidFM_HideAllAppEnable",false);
        if(hide){
            hiddenAllApp(notHideAppList);
        }else {
            showAllApp();
            // Cleared after showing, so a later showAllApp finds appCount at its default of 0 and
            // touches nothing.
            hiddenAppList.edit().clear().commit();
        }
    }

    private void loadFM_SingleAppMode(){
        Log.d("loadFM_SingleAppMode","load");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        boolean isSingleApp = spfMDMEnterprise.getBoolean("androidFM_SingleAppEnable",false);
        if(isSingleApp){
            // DISALLOW_SAFE_BOOT is added while single-app mode is on and cleared again when it is
            // turned off.
            devicePolicyManager.addUserRestriction(deviceAdminReceiver.getComponentName(context), UserManager.DISALLOW_SAFE_BOOT);
            lockTask();
        }else {
            devicePolicyManager.clearUserRestriction(deviceAdminReceiver.getComponentName(context),UserManager.DISALLOW_SAFE_BOOT);
            unlockTask();
        }



    }
/* ---------------------- Hidden APP --------------------*/

    private ArrayList<String> getAllApps(ArrayList<String> gsonAppList) {
        // Collects the package of each launcher activity whose package is not in gsonAppList,
        // compared as exact strings. For example, launcher packages a, b, c with list [b] give [a,
        // c]. A package with two launcher activities is added twice.
        ArrayList<String> packages = new ArrayList<>();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> poss = context.getPackageManager().queryIntentActivities(mainIntent, 0);
        for (int i = 0; i < poss.size(); i++) {
            String packageName = poss.get(i).activityInfo.packageName;

            //確認app不在gson清單中
            int j = 0;
            while (j < gsonAppList.size() && !packageName.equals(gsonAppList.get(j)))
                j++;
            //如果此app不在gson清單中
            if(j == gsonAppList.size()){
                packages.add(poss.get(i).activityInfo.packageName);
            }
        }
        return packages;
    }

    private void hiddenAllApp(ArrayList<String> gsonAppList) {
        ArrayList<String> paList = getAllApps(gsonAppList);
        // The count is written first, then each name under "app" + i, matching the indexes that
        // showAllApp loops over. Entries beyond a smaller new count remain stored but are never
        // read.
        hiddenAppList.edit().putInt("appCount", paList.size()).commit();
        //隱藏所有app
        boolean hidden = true;
        for (int i = 0; i < paList.size(); i++) {
            Log.d("packageName" + i, paList.get(i));
            hiddenAppList.edit().putString("app" + i, paList.get(i)).commit();
            //隱藏或顯示
            appVisibility(paList.get(i), hidden);
        }
    }

    private void showAllApp() {
        boolean hidden = false;
        // A missing name defaults to the empty string, which is still passed to appVisibility; any
        // failure there is only logged.
        for (int i = 0; i < hiddenAppList.getInt("appCount", 0); i++) {
            String packageName = hiddenAppList.getString("app" + i, "");
            //顯示app
            appVisibility(packageName, hidden);
        }
    }
    private void appVisibility(String packageName, boolean isHidden) {
        try {
            // Device Owner && After Sdk_Version_Code_21
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                devicePolicyManager.setApplicationHidden(deviceAdminReceiver.getComponentName(context), packageName, isHidden);
        } catch (Exception e) {
            Log.d("error", packageName + " can't show or hidden");
        }
    }

/* ---------------------- Lock Task --------------------*/
    private void lockTask(){
        Log.d("LockTask","run");

        // With no stored name, or an empty one, the pinned package falls back to this app's own
        // package.
        String singleApp = spfMDMEnterprise.getString("androidFM_SingleAppName","");
        String[] apps;
        if(!singleApp.equals("")){
            apps = new String[]{singleApp};
        }else{
            apps = new String[]{"tw.cydetec.geofence"};
        }


        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            devicePolicyManager.setLockTaskPackages(
                    deviceAdminReceiver.getComponentName(context),
                    apps
            );
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            ActivityOptions options = ActivityOptions.makeBasic();
            // From Android P the target app is launched with lock task enabled in its options, and
            // the lock task features are set to system info only.
            options.setLockTaskEnabled(true);
            PackageManager pm = context.getPackageManager();
            Intent appIntent = pm.getLaunchIntentForPackage(apps[0]);
            // A package with no launch intent is still the only allowed lock task package, but
            // nothing is started.
            if (appIntent != null)
                context.startActivity(appIntent,options.toBundle());

            devicePolicyManager.setLockTaskFeatures(
                    deviceAdminReceiver.getComponentName(context),
                    DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO
            );


        }
    }

    private void unlockTask(){
        // Replaces the allowed lock task packages with a single empty name, so the previously
        // pinned package is no longer allowed.
        String[] apps = new String[]{""};
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            devicePolicyManager.setLockTaskPackages(
                    deviceAdminReceiver.getComponentName(context),
                    apps
            );
        }

    }


    /* --------------------- Gson --------------------------*/
    public class FullyManagedResult{
        /**
         * Gson fills these by field name. A missing boolean stays false, and a missing list stays
         * null.
         */
        public String result;
        public boolean androidFM_HideAllAppEnable;
        public boolean androidFM_SingleAppEnable;
        public String androidFM_SingleAppName;
        /**
         * Packages to leave visible when hiding. When it is null, a switch to hiding stores the
         * flag but hides nothing.
         */
        public ArrayList<String> androidFM_NotHideAppList = null;
    }
}
