/*
 * Robolectric tests of the secondary screens and background parts. They cover home isolation, the
 * access log, the More tab and its pages, server flags that reshape tabs, and message
 * announcements. They also cover alarms, crash logging, enrollment through another MDM's managed
 * configuration, and the device owner notification. Each test enrolls a user or sets device state,
 * then drives a screen by clicks or started intents. It checks what the screen shows, what the
 * server recorded, or what system-service shadows hold, awaiting asynchronous work with waitFor
 * first.
 */
package tw.cydetec.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.JsonArray;

import java.io.File;
import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import tw.cydetec.geofence.more_features.AboutActivity;
import tw.cydetec.geofence.more_features.DataReportActivity;
import tw.cydetec.geofence.more_features.EnrollmentActivity;
import tw.cydetec.geofence.more_features.MessagesActivity;
import tw.cydetec.geofence.more_features.MessagesDetailActivity;

public class ScreensTest extends CoreTestCase {

    /**
     * Reads the text of a TextView by id; a view of another type makes the cast throw
     * ClassCastException.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void homeIsolationScreenSyncsAndKeepsTheServiceRunning() throws Exception {
        enroll("carol");
        // Carol's enrollment reply sets isHomeIsolationRequired, which makes the main screen start
        // HomeIsolationActivity.
        assertTrue(data.getBoolean("isHomeIsolationRequired", false));
        data.edit().putInt("isDPCProcess", 2).commit();
        shadowOf(app).clearNextStartedActivities();
        mainScreen();
        assertEquals(HomeIsolationActivity.class.getName(), nextActivity().getComponent().getClassName());
        HomeIsolationActivity isolation = start(HomeIsolationActivity.class);
        assertEquals("carol", text(isolation, R.id.tv_homeIsolation_displayname));
        assertEquals("Ver. 1.0", text(isolation, R.id.tv_homeIsolation_version));
        // PollingInterval reaching 10 shows the isolation screen's sync has stored the policy;
        // CheckService is then expected among started services.
        waitFor(() -> data.getInt("PollingInterval", 0) == 10);
        assertEquals(CheckService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void closedScreensStopTheirClocks() throws Exception {
        enroll("alice");
        for (Class<? extends android.app.Activity> screen : Arrays.asList(MainActivity.class, HomeIsolationActivity.class)) {
            // Each screen must add exactly one TimeThread when set up and remove it when
            // destroyed. The count is polled because the thread ends asynchronously.
            long clocks = running("TimeThread");
            ActivityController<? extends android.app.Activity> controller = Robolectric.buildActivity(screen).setup();
            assertEquals(clocks + 1, running("TimeThread"));
            controller.destroy();
            waitFor(() -> running("TimeThread") == clocks);
        }
    }

    @Test
    public void accessLogListsTheRestrictions() throws Exception {
        enroll("alice");
        TkConnection connection = new TkConnection();
        // A restrict followed by a derestrict gives the log two rows. The first must be a manual
        // Lock with an MM/dd HH:mm time, and the second an Unlock.
        connection.restrict_v0(data.getString("enrollID", null));
        connection.derestrict_v0(data.getString("enrollID", null));
        CameraLogActivity log = start(CameraLogActivity.class);
        TableLayout table = log.findViewById(R.id.table_access);
        waitFor(() -> table.getChildCount() == 2);
        TableRow first = (TableRow) table.getChildAt(0);
        assertTrue(((TextView) first.getChildAt(0)).getText().toString().matches("\\d\\d/\\d\\d \\d\\d:\\d\\d"));
        assertEquals("Lock", ((TextView) first.getChildAt(1)).getText().toString());
        assertEquals("Manual", ((TextView) first.getChildAt(2)).getText().toString());
        assertEquals("Unlock", ((TextView) ((TableRow) table.getChildAt(1)).getChildAt(1)).getText().toString());
    }

    @Test
    public void moreTabShowsEnrollmentAboutAndMessages() throws Exception {
        enroll("alice");
        MoreFeaturesActivity more = start(MoreFeaturesActivity.class);
        more.findViewById(R.id.btn_enrollment).performClick();
        assertEquals(EnrollmentActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        EnrollmentActivity enrollment = start(EnrollmentActivity.class);
        assertEquals("Alice Chen", text(enrollment, R.id.userName));
        assertEquals("localhost", text(enrollment, R.id.serverName));
        enrollment.findViewById(R.id.btn_gpsView).performClick();
        // The location button opens an intent with a geo: URI.
        assertTrue(shadowOf(app).getNextStartedActivity().getData().toString().startsWith("geo:"));

        AboutActivity about = start(AboutActivity.class);
        // The About page loads from the enrolled server host on port 8443.
        assertEquals("https://localhost:8443/Core/about.html", shadowOf((WebView) about.findViewById(R.id.wv_about)).getLastLoadedUrl());

        MessagesActivity messages = start(MessagesActivity.class);
        RecyclerView list = messages.findViewById(R.id.rv_messages_list);
        waitFor(() -> list.getAdapter() != null);
        // Measure and layout are forced so the RecyclerView creates clickable child views; without
        // them getChildAt has nothing to return.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getAdapter().getItemCount());
        // Clicking the second message starts the detail screen, whose intent is replayed to build
        // MessagesDetailActivity.
        list.getChildAt(1).performClick();
        Intent detail = shadowOf(app).getNextStartedActivity();
        MessagesDetailActivity shown = Robolectric.buildActivity(MessagesDetailActivity.class, detail).setup().get();
        assertEquals("Camera rules", text(shown, R.id.tv_detailTitle));
        assertEquals("The camera stays locked inside the plant.", text(shown, R.id.tv_detailBody));
    }

    @Test
    public void serverFlagsShapeTheTabsAndButtons() throws Exception {
        enroll("alice");
        // Flags change on the server before the main screen starts, so its policy sync picks them
        // up.
        core.data().getAsJsonObject("devicePolicy").addProperty("dataEnable", false);
        core.data().getAsJsonObject("devicePolicy").addProperty("aboutEnable", false);
        MainActivity main = mainScreen();
        // the changed flags lay the main screen out again
        waitFor(() -> ((BottomNavigationView) main.findViewById(R.id.bottom_bar)).getMenu().size() == 4);
        // The data tab is the one removed.
        assertNull(((BottomNavigationView) main.findViewById(R.id.bottom_bar)).getMenu().findItem(R.id.navigation_data));
        MoreFeaturesActivity more = start(MoreFeaturesActivity.class);
        assertFalse(shown(more.findViewById(R.id.btn_about)));
        assertTrue(shown(more.findViewById(R.id.btn_messages)));
    }

    @Test
    public void dataReportShowsTheServersReport() throws Exception {
        enroll("alice");
        DataReportActivity report = start(DataReportActivity.class);
        // The enrollment id E1 from alice's enrollment is passed in the report address.
        assertEquals("https://localhost:8443/Core/app/DataReport.jsp?enrollId=E1",
                shadowOf((WebView) report.findViewById(R.id.wv_dataReport)).getLastLoadedUrl());
    }

    @Test
    public void aNewMessageIsAnnouncedAndOpensMessages() throws Exception {
        MainActivity main = enrolledMain("alice");
        // The new-message dialog is awaited; its negative button leads to MessagesActivity.
        waitFor(() -> main.getString(R.string.dialog_message).equals(latestDialogText()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        startsActivity(MessagesActivity.class);
    }

    @Test
    public void alarmTimeLocksTheCameraThroughTheServer() throws Exception {
        enroll("alice");
        AlarmActivity alarms = start(AlarmActivity.class);
        alarms.findViewById(R.id.btn_add_alarm).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Picking 07:30 both lists the time and stores it under times in the alarm preferences.
        picker.updateTime(7, 30);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        ListView list = alarms.findViewById(R.id.lv_alarm);
        assertEquals("07:30", list.getAdapter().getItem(0));
        assertEquals("07:30", app.getSharedPreferences("alarm", Context.MODE_PRIVATE).getString("times", null));

        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        // Firing the scheduled alarm restricts the camera through the server and posts a
        // notification on the clock_alarm channel.
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).getScheduledAlarms().get(0));
        waitFor(() -> dpm().getCameraDisabled(deviceAdminReceiver.getComponentName(app)));
        assertEquals("RESTRICT", last("Restriction").json().getAsJsonObject("restriction").get("action").getAsString());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("clock_alarm", shadowOf(notifications).getAllNotifications().get(0).getChannelId());
        // set again for the next day
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
    }

    @Test
    public void aCrashIsLoggedAndListedByALongPressOnTheLogo() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = enrolledMain("alice");
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The main screen makes TKCrashHandler the default handler, so an uncaught exception on
        // any thread reaches it.
        assertTrue(before instanceof TKCrashHandler);
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("camera control crashed");
        });
        crash.start();
        // join waits until the handler has run, so exactly one log file exists under files/log.
        crash.join();
        File[] logs = new File(app.getFilesDir(), "log").listFiles();
        assertEquals(1, logs.length);
        // A long press on the logo opens TestActivity, which shows the logged crash text.
        main.findViewById(R.id.customlogo).performLongClick();
        startsActivity(TestActivity.class);
        TestActivity list = start(TestActivity.class);
        assertTrue(text(list, R.id.tv_log).contains("camera control crashed"));
    }

    @Test
    public void otherMdmEnrollsFromManagedConfigAndUnlocksThroughIt() throws Exception {
        Bundle config = new Bundle();
        // The managed configuration describes the other MDM; its mdmType AW is expected to be
        // stored as AirWatch.
        config.putString("mdmType", "AW");
        config.putString("mdmServer", "localhost");
        config.putString("userId", "u-17");
        config.putString("displayName", "Dana Ho");
        config.putString("UDID", "udid-17");
        config.putString("token", "mdm-config-token");
        // The server returns no geofences, so the later unlock has no area to refuse it.
        core.data().add("geofences", new JsonArray());
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(config);
        start(Register.class);
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals("AirWatch", data.getString("mdmType", null));

        data.edit().putBoolean("lock", true).commit();
        // Location and camera permissions are granted before the main screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA);
        MainActivity main = start(MainActivity.class);
        ImageView camera = main.findViewById(R.id.imagecamera);
        assertEquals(R.drawable.lc001, drawableOf(camera));
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // A camera with id 0 is registered so the app has one to open.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        camera.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the camera opens again: it is no longer restricted
        waitFor(() -> drawableOf(camera) == R.drawable.lc002);
        // The derestrict request carries the managed-configuration token as its authorization.
        assertEquals("mdm-config-token", lastAt("/Core/1/derestrict").authorization);
        // the camera was opened only to read its state: it is let go (a closed camera refuses requests)
        int closed = 0;
        // createdCameras is read by reflection. A closed device throws IllegalStateException when
        // asked for a capture request, so each throw counts one closed camera.
        for (CameraDevice device : ReflectionHelpers.<Set<CameraDevice>>getStaticField(ShadowCameraManager.class, "createdCameras")) {
            try {
                device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            } catch (IllegalStateException e) {
                closed++;
            }
        }
        assertTrue(closed > 0);
        // The logo image is also expected to be saved at files/logo/log.png.
        waitFor(() -> new File(app.getFilesDir(), "logo/log.png").exists());
    }

    @Test
    public void ownerRoleNotification() {
        deviceOwner();
        Robolectric.setupService(DestinationService.class);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // As device owner, DestinationService posts a notification whose text is read from the
        // android.text extra.
        assertEquals("I'am Device Owner", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text"));
    }
}
