package tw.cydetec.geofence;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import core.CoreServer;

/**
 * Runs the app on Robolectric against the stand-in Core server of stubs/, on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CoreTestCase {
    static CoreServer core;
    Application app;
    SharedPreferences data;

    @BeforeClass
    public static void startCore() throws Exception {
        core = new CoreServer(new File("stubs/core/core-data.json"), 8443, new File("target/core.jks"), "changeit".toCharArray());
    }

    @AfterClass
    public static void stopCore() {
        core.stop();
    }

    @Before
    public void resetCore() throws Exception {
        core.reset();
        // the app's in-process broadcasts: no screen of an earlier test, never destroyed, listens
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        app = RuntimeEnvironment.getApplication();
        data = app.getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    /** Makes the app device owner with its admin active, as provisioning would. */
    void deviceOwner() {
        ShadowDevicePolicyManager dpm = shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE));
        dpm.setDeviceOwner(deviceAdminReceiver.getComponentName(app));
        dpm.setActiveAdmin(deviceAdminReceiver.getComponentName(app));
    }

    /** Turns the phone's network off. */
    void networkOff() {
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        network.setActiveNetworkInfo(null);
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
    }

    DevicePolicyManager dpm() {
        return (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Fills Register's form, as a person would, and taps Agree. */
    Register fillRegister(String server, String user, String password) {
        Register register = start(Register.class);
        type(register, R.id.editText_Server, server);
        type(register, R.id.editText_UserName, user);
        type(register, R.id.editText_Password, password);
        register.findViewById(R.id.button_agree_re).performClick();
        return register;
    }

    /** Enrolls through the Register screen and returns what it started, if anything. */
    Intent registerAs(String user, String password) throws Exception {
        Register register = fillRegister("localhost", user, password);
        // the progress dialog gives way to the next screen or to a failure dialog
        waitFor(() -> register.isFinishing() || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return shadowOf(app).getNextStartedActivity();
    }

    /** An enrolled device-owner phone with location granted, on its main screen. */
    MainActivity enrolledMain(String user) throws Exception {
        enroll(user);
        return mainScreen();
    }

    void enroll(String user) throws Exception {
        deviceOwner();
        registerAs(user, user + "-pass");
    }

    MainActivity mainScreen() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA);
        MainActivity main = start(MainActivity.class);
        waitFor(() -> count("/Core/1/device/policy") >= 2);
        return main;
    }

    /** How many requests the server got at the path. */
    static int count(String path) {
        int n = 0;
        for (CoreServer.Request request : core.requests()) {
            if (request.path.equals(path)) {
                n++;
            }
        }
        return n;
    }

    /** The last request to the path, or null. */
    static CoreServer.Request lastAt(String path) {
        CoreServer.Request found = null;
        for (CoreServer.Request request : core.requests()) {
            if (request.path.equals(path)) {
                found = request;
            }
        }
        return found;
    }

    /** Waits for the next activity that the app starts. */
    Intent nextActivity() throws Exception {
        return nextActivity(intent -> true);
    }

    /** Waits for an activity that the app starts and that is wanted, passing over the others. */
    Intent nextActivity(Predicate<Intent> wanted) throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null && wanted.test(next[0]));
        return next[0];
    }

    /** Waits until the app starts that activity, passing over the others. */
    void startsActivity(Class<? extends Activity> type) throws Exception {
        nextActivity(intent -> type.getName().equals(intent.getComponent().getClassName()));
    }

    /** The last request to /Core/API with that cmdType, or null. */
    static CoreServer.Request last(String cmdType) {
        CoreServer.Request found = null;
        for (CoreServer.Request request : core.requests()) {
            if (request.path.equals("/Core/API") && cmdType.equals(request.json().get("cmdType").getAsString())) {
                found = request;
            }
        }
        return found;
    }

    static int drawableOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static String latestDialogText() {
        return messageOf(ShadowDialog.getLatestDialog());
    }

    /** Whether a dialog with that message was shown after the first {@code from} shown dialogs, whichever is newest. */
    static boolean dialogShown(int from, String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (Dialog dialog : shown.subList(from, shown.size())) {
            if (text.equals(messageOf(dialog))) {
                return true;
            }
        }
        return false;
    }

    private static String messageOf(Dialog dialog) {
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /** How many threads of the app's own classes with a name ending so are running. */
    static long running(String threadClass) {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getName().startsWith("tw.cydetec.geofence.") && thread.getClass().getName().endsWith(threadClass))
                .count();
    }

    static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
