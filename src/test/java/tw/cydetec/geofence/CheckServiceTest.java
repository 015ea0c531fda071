/*
 * Robolectric tests of CheckService against the local Core server, using CoreTestCase's helpers.
 * Each test enrolls a device-owner phone, sets up the server or phone state, starts the service,
 * and waits for its effect. The effects checked are a camera lock shown on the main screen, a
 * return to Register after retirement, an alert on a user switch, a check on screen-on, start by
 * boot and unlock, queued commands run, and an update notification.
 */
package tw.cydetec.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class CheckServiceTest extends CoreTestCase {
    private ServiceController<CheckService> service;

    private void startService() {
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, as the system would
        // when starting the service.
        service = Robolectric.buildService(CheckService.class).create().startCommand(0, 1);
    }

    /**
     * Destroys the service a test started, so it does not keep running into the next test.
     */
    @After
    public void stopPolling() {
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void serverRestrictionIsAppliedAndShownOnTheMainScreen() throws Exception {
        enroll("alice");
        MainActivity main = mainScreen();
        // The server is told to restrict this enrollment before the service starts, so the
        // service's first check already sees the restriction.
        new TkConnection().restrict_v0(data.getString("enrollID", null));
        startService();
        ImageView camera = main.findViewById(R.id.imagecamera);
        // Waits until the camera icon turns to lc001. The asserts after it then check that the
        // camera is disabled in DevicePolicyManager and that the lock flag, approval status and
        // first location's longitude were saved.
        waitFor(() -> drawableOf(camera) == R.drawable.lc001);
        assertTrue(dpm().getCameraDisabled(deviceAdminReceiver.getComponentName(app)));
        assertTrue(data.getBoolean("lock", false));
        assertEquals("1", data.getString("applicationApprovedStatus", null));
        assertEquals("121.5654", data.getString("longitude0", null));
    }

    @Test
    public void aRetiredPhoneGoesBackToRegister() throws Exception {
        enroll("alice");
        MainActivity main = mainScreen();
        // the service's word, sent by another app, is not heard
        app.sendBroadcast(new Intent("android.intent.action.test").putExtra("enrollstatus", true));
        // Runs the broadcast through the main looper. The asserts then show the phone is still
        // enrolled and the main screen is still open.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("ENROLLED", data.getString("enroll", null));
        assertFalse(main.isFinishing());
        // Clears the activities started so far, so nextActivity sees only what the retirement
        // starts.
        shadowOf(app).clearNextStartedActivities();
        new TkConnection().sendRetireEventRecode_v0(data.getString("enrollID", null), "0", "Alice Chen");
        startService();
        assertEquals(Register.class.getName(), nextActivity().getComponent().getClassName());
        // Retirement removes the enroll key, which is what sends an unenrolled phone to Register.
        assertEquals(null, data.getString("enroll", null));
    }

    @Test
    public void aUserSwitchWhileLockedIsReported() throws Exception {
        enroll("alice");
        // The lock flag is set before the service starts, so the user switch that follows happens
        // while locked.
        data.edit().putBoolean("lock", true).commit();
        startService();
        app.sendBroadcast(new Intent(Intent.ACTION_USER_BACKGROUND));
        waitFor(() -> count("/Core/1/device_alert_v1") == 1);
        assertEquals("SwitchUser", lastAt("/Core/1/device_alert_v1").json().get("event").getAsString());
    }

    @Test
    public void screenOnChecksAtOnce() throws Exception {
        enroll("alice");
        startService();
        waitFor(() -> last("CheckDeviceEnrollStatus") != null);
        // The request count before screen-on lets the wait tell a new check from the one made at
        // start. The newest request must then be a CheckDeviceEnrollStatus.
        int before = core.requests().size();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitFor(() -> core.requests().size() > before && last("CheckDeviceEnrollStatus") == core.requests().get(core.requests().size() - 1));
    }

    @Test
    public void bootUnlockAndTheAgentStartTheService() throws Exception {
        // Three paths are checked in turn: boot completed, user present, and opening
        // PhisonUseAgent, which finishes at once. Each must start CheckService.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(CheckService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(CheckService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(start(PhisonUseAgent.class).isFinishing());
        assertEquals(CheckService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void queuedLockAndWipeRunInEnterpriseMode() throws Exception {
        enroll("alice");
        data.edit().putInt("isDPCProcess", 2).commit();
        JsonArray queue = new JsonArray();
        queue.add("LOCK");
        queue.add("WIPE");
        // The server's queue holds LOCK and then WIPE. The test waits for exactly one wipe and
        // then expects one request to command_queue.
        core.data().add("commandQueue", queue);
        startService();
        waitFor(() -> shadowOf(dpm()).getWipeCalledTimes() == 1);
        assertEquals(1, count("/Core/1/command_queue"));
    }

    @Test
    public void theUpdateAlarmNotifiesOfANewerVersion() throws Exception {
        enroll("alice");
        // The AppAlarm extra routes AlarmReceiver to checkUpdate instead of the daily camera lock.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("AppAlarm", true));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        // The notification must be posted on the "update_alarm" channel.
        assertEquals("update_alarm", shadowOf(notifications).getAllNotifications().get(0).getChannelId());
    }
}
