/*
 * Robolectric tests of the Android Enterprise side of the app: enrollment through
 * DevicePolicyController, the enterprise and fully managed policy tasks, and the stored Android
 * policy. Each test first sets up device state with CoreTestCase helpers: the device owner role,
 * enrollment, installed packages and the isDPCProcess preference. It then runs a screen or task
 * and polls with waitFor, because the tasks finish asynchronously. Server replies come from core,
 * whose data the tests edit before a task runs. The requests it recorded are read back with last
 * and lastAt.
 */
package tw.cydetec.geofence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.UserManager;
import android.provider.Settings;

import com.google.android.gsf.GservicesProvider;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EnterpriseTest extends CoreTestCase {

    /**
     * Brings the app to the DPC screen. As device owner, registering bob must route to
     * DevicePolicyController. Waiting for passcodeRequired ensures the registration reply is
     * stored before the screen starts. The Gservices provider is registered so giveAndroidId has
     * somewhere to insert. The static lock flag is not reset by activity setup, so it is cleared
     * explicitly before start.
     */
    private DevicePolicyController enrollmentScreen() throws Exception {
        deviceOwner();
        assertEquals(DevicePolicyController.class.getName(), registerAs("bob", "bob-pass").getComponent().getClassName());
        waitFor(() -> data.contains("passcodeRequired"));
        Robolectric.setupContentProvider(GservicesProvider.class, GservicesProvider.AUTHORITY);
        DevicePolicyController.lock = false;
        return start(DevicePolicyController.class);
    }

    /**
     * Supplies the android id through the Gservices provider registered in enrollmentScreen, so it
     * must be called after that helper.
     */
    private void giveAndroidId(String id) {
        ContentValues values = new ContentValues();
        values.put("android_id", id);
        app.getContentResolver().insert(GservicesProvider.CONTENT_URI, values);
    }

    @Test
    public void enterpriseEnrollmentReachesTheMainScreen() throws Exception {
        DevicePolicyController dpc = enrollmentScreen();
        assertTrue(shown(dpc.btn_screenPassword));
        assertFalse(shown(dpc.btn_next));
        // Only the password-changed broadcast to the admin receiver makes Next appear; before it,
        // only the screen-password button is shown.
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED).setComponent(deviceAdminReceiver.getComponentName(app)));
        waitFor(() -> shown(dpc.btn_next));
        dpc.btn_next.performClick();
        // Waiting for the enrollment token in ae_token ensures the android id is inserted only
        // after the token step has finished.
        waitFor(() -> "ae-enroll-token-bob".equals(data.getString("ae_token", null)));
        giveAndroidId("255");
        waitFor(dpc::isFinishing);
        // The id given as 255 is expected at the server as ff, its hexadecimal form.
        assertEquals("ff", lastAt("/Core/1/androidEnterprise/deviceID").json().get("deviceID").getAsString());
        assertEquals(2, data.getInt("isDPCProcess", 0));
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedDeviceIdOffersRefresh() throws Exception {
        DevicePolicyController dpc = enrollmentScreen();
        core.reset(); // the server no longer knows the phone's token
        giveAndroidId("255");
        // With the id refused, the screen offers Refresh and stays open instead of finishing.
        waitFor(() -> shown(dpc.btn_refresh));
        assertFalse(dpc.isFinishing());
    }

    private ComponentName admin() {
        return deviceAdminReceiver.getComponentName(app);
    }

    /**
     * Registers the package as resolving the MAIN/LAUNCHER intent and then installs it. install
     * alone only makes the package known to the package manager, without a launcher entry.
     */
    private void installLauncherApp(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
        install(packageName);
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void enterprisePolicyIsApplied() throws Exception {
        enroll("bob");
        installLauncherApp("com.example.mail");
        install("com.android.chrome");
        install("com.android.vending");
        // The policy tasks read isDPCProcess; 2 is the value the enrollment test above expects
        // once enrollment completes.
        data.edit().putInt("isDPCProcess", 2).commit();
        new AndroidEnterprisePolicyTask(app).execute();
        UserManager users = (UserManager) app.getSystemService(Context.USER_SERVICE);
        // Only this restriction is polled; the assertions after it read the rest of the applied
        // policy directly.
        waitFor(() -> users.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));
        DevicePolicyManager dpm = dpm();
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, dpm.getPasswordQuality(admin()));
        assertEquals(6, dpm.getPasswordMinimumLength(admin()));
        assertTrue(users.hasUserRestriction("no_debugging_features"));
        assertFalse(users.hasUserRestriction("no_install_unknown_sources"));
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_SMS));
        assertEquals(DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT, dpm.getPermissionPolicy(admin()));
        // The policy auto-grants permissions in general, yet the camera permission of the launcher
        // app is denied individually.
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED,
                dpm.getPermissionGrantState(admin(), "com.example.mail", "android.permission.CAMERA"));
        // no screen lock yet: the compliance rule hides the managed app
        assertTrue(dpm.isApplicationHidden(admin(), "com.example.mail"));
        // Both store and browser packages were installed without a launcher entry, yet only the
        // store is hidden.
        assertTrue(dpm.isApplicationHidden(admin(), "com.android.vending"));
        assertFalse(dpm.isApplicationHidden(admin(), "com.android.chrome"));
    }

    @Test
    public void fullyManagedPolicyHidesAndShowsAppsAndLocksTasks() throws Exception {
        enroll("alice");
        installLauncherApp("com.example.mail");
        data.edit().putInt("isDPCProcess", 2).commit();
        new AndroidFullyManagedControl(app).execute();
        // Hiding all apps must spare the app's own package, checked right after.
        waitFor(() -> dpm().isApplicationHidden(admin(), "com.example.mail"));
        assertFalse(dpm().isApplicationHidden(admin(), app.getPackageName()));

        // showing the apps again needs no keep-visible list
        core.data().getAsJsonObject("fullyManagedPolicy").remove("androidFM_NotHideAppList");
        core.data().getAsJsonObject("fullyManagedPolicy").addProperty("androidFM_HideAllAppEnable", false);
        core.data().getAsJsonObject("fullyManagedPolicy").addProperty("androidFM_SingleAppEnable", true);
        core.data().getAsJsonObject("fullyManagedPolicy").addProperty("androidFM_SingleAppName", "com.example.mail");
        new AndroidFullyManagedControl(app).execute();
        waitFor(() -> !dpm().isApplicationHidden(admin(), "com.example.mail"));
        // Single-app mode both unhides the named package and makes it the only lock task package.
        assertArrayEquals(new String[]{"com.example.mail"}, dpm().getLockTaskPackages(admin()));

        // another app while single-app mode stays on
        core.data().getAsJsonObject("fullyManagedPolicy").addProperty("androidFM_SingleAppName", "com.example.maps");
        new AndroidFullyManagedControl(app).execute();
        waitFor(() -> "com.example.maps".equals(dpm().getLockTaskPackages(admin())[0]));

        core.data().getAsJsonObject("fullyManagedPolicy").addProperty("androidFM_SingleAppEnable", false);
        new AndroidFullyManagedControl(app).execute();
        // Turning single-app mode off leaves a one-element list holding an empty string, not an
        // empty array.
        waitFor(() -> dpm().getLockTaskPackages(admin()).length == 1 && dpm().getLockTaskPackages(admin())[0].isEmpty());
    }

    @Test
    public void policyRepliesThatCannotBeReadChangeNothing() throws Exception {
        enroll("alice");
        data.edit().putInt("isDPCProcess", 2).commit();
        // no result, an empty reply, a reply that is not JSON
        for (JsonElement reply : new JsonElement[]{new JsonObject(), JsonNull.INSTANCE, new JsonPrimitive("busy")}) {
            core.data().add("aePolicy", reply);
            core.data().add("fullyManagedPolicy", reply);
            // The loop waits for both tasks to finish before the next reply replaces the server
            // data they read.
            AsyncTask<?, ?, ?> policy = new AndroidEnterprisePolicyTask(app).execute();
            AsyncTask<?, ?, ?> fullyManaged = new AndroidFullyManagedControl(app).execute();
            waitFor(() -> policy.getStatus() == AsyncTask.Status.FINISHED && fullyManaged.getStatus() == AsyncTask.Status.FINISHED);
        }
        // None of the three replies set passcodeRequired or stored a fully managed flag in the
        // MDMEnterprise preferences.
        assertFalse(data.contains("passcodeRequired"));
        assertFalse(app.getSharedPreferences("MDMEnterprise", Context.MODE_PRIVATE).contains("androidFM_HideAllAppEnable"));
    }

    @Test
    public void androidPolicyIsStoredAndAsksForUsageAccess() throws Exception {
        // Set before enroll so the Android policy reply already carries the blacklist requirement.
        core.data().getAsJsonObject("androidPolicy").addProperty("blacklistRequired", true);
        enroll("alice");
        // Earlier started activities are cleared so nextActivity only sees what the main screen
        // starts.
        shadowOf(app).clearNextStartedActivities();
        // Usage-stats access is set to ignored, the state in which the app is expected to open the
        // usage access settings.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        mainScreen();
        // PollingInterval reaching 10 marks that the policy has been stored; blacklist entries are
        // kept under an index suffix starting at 0.
        waitFor(() -> data.getInt("PollingInterval", 0) == 10);
        assertEquals("com.example.game", data.getString("blacklist_Packagename0", null));
        nextActivity(intent -> Settings.ACTION_USAGE_ACCESS_SETTINGS.equals(intent.getAction()));
    }
}
