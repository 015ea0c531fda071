/*
 * Robolectric tests of the main screen: the enrolled user's details, locking the camera through
 * the server, and unlocking. Unlocking is allowed only from a real location outside the geofence.
 * Locations are pushed through the shadow LocationManager, and the lock state is preset with the
 * lock preference. Each outcome is read from the camera icon drawable, the latest dialog or toast,
 * and the Restriction request the server recorded.
 */
package tw.cydetec.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends CoreTestCase {

    private ImageView camera(MainActivity main) {
        return main.findViewById(R.id.imagecamera);
    }

    /**
     * Sends the fix through the GPS provider.
     */
    private void moveTo(double latitude, double longitude, boolean mock) {
        moveTo(LocationManager.GPS_PROVIDER, latitude, longitude, mock);
    }

    /**
     * Stamps the fix with the current wall-clock and elapsed-realtime times and 5 m accuracy.
     * Idling the main looper delivers it to listeners before returning, so callers can click right
     * after.
     */
    private void moveTo(String provider, double latitude, double longitude, boolean mock) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setMock(mock);
        ShadowLocationManager shadow = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        shadow.simulateLocation(location);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void mainScreenShowsTheEnrolledPhone() throws Exception {
        MainActivity main = enrolledMain("alice");
        assertEquals("Alice Chen", ((TextView) main.findViewById(R.id.textviewforusername)).getText().toString());
        // The version label must end in D, and the clock label must have the MM/dd HH:mm:ss shape.
        assertTrue(((TextView) main.findViewById(R.id.textVersion)).getText().toString().endsWith("D"));
        assertTrue(((TextView) main.findViewById(R.id.textviewfortimer)).getText().toString().matches("\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // lc002 is the unlocked camera icon; the lock tests expect lc001 once locked.
        assertEquals(R.drawable.lc002, drawableOf(camera(main)));
        assertEquals(5, ((BottomNavigationView) main.findViewById(R.id.bottom_bar)).getMenu().size());
    }

    @Test
    public void lockingTheCameraGoesThroughTheServer() throws Exception {
        MainActivity main = enrolledMain("alice");
        camera(main).performClick();
        // The icon changes only after the server replies. The test polls for it before checking
        // the RESTRICT request and the device policy camera flag.
        waitFor(() -> drawableOf(camera(main)) == R.drawable.lc001);
        assertEquals("RESTRICT", last("Restriction").json().getAsJsonObject("restriction").get("action").getAsString());
        assertTrue(dpm().getCameraDisabled(deviceAdminReceiver.getComponentName(app)));
        assertTrue(data.getBoolean("lock", false));
    }

    @Test
    public void aRefusedLockShowsTheFailDialog() throws Exception {
        MainActivity main = enrolledMain("alice");
        core.reset(); // the server forgets the phone, so it refuses the restriction
        int before = ShadowDialog.getShownDialogs().size(); // the new-message dialog may come before or after
        camera(main).performClick();
        waitFor(() -> dialogShown(before, main.getString(R.string.restrict_fail)));
        // A refused restriction leaves the icon unlocked.
        assertEquals(R.drawable.lc002, drawableOf(camera(main)));
    }

    @Test
    public void lockingWithoutNetworkAsksForIt() throws Exception {
        MainActivity main = enrolledMain("alice");
        networkOff();
        camera(main).performClick();
        // The toast is read immediately after the click, so it must be shown synchronously.
        assertEquals(main.getString(R.string.enable_connection), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Starts the main screen with lock already true, so tests begin on the unlock path.
     */
    private MainActivity lockedMain() throws Exception {
        enroll("alice");
        data.edit().putBoolean("lock", true).commit();
        return mainScreen();
    }

    @Test
    public void unlockIsRefusedInsideTheGeofence() throws Exception {
        MainActivity main = lockedMain();
        assertEquals(R.drawable.lc001, drawableOf(camera(main)));
        // This point lies inside the test geofence. The click is refused with the control-area
        // dialog, and no Restriction request reaches the server.
        moveTo(25.0331, 121.5655, false);
        camera(main).performClick();
        assertEquals(main.getString(R.string.controll_area), latestDialogText());
        assertNull(last("Restriction"));
    }

    @Test
    public void unlockOutsideTheGeofenceIsConfirmedAndSent() throws Exception {
        MainActivity main = lockedMain();
        // 24.0, 120.0 lies outside the geofence. The unlock asks for confirmation first, and only
        // the positive button sends DERESTRICT.
        moveTo(24.0, 120.0, false);
        camera(main).performClick();
        assertEquals(main.getString(R.string.dialog_derestict_msg), latestDialogText());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> drawableOf(camera(main)) == R.drawable.lc002);
        assertEquals("DERESTRICT", last("Restriction").json().getAsJsonObject("restriction").get("action").getAsString());
        assertFalse(dpm().getCameraDisabled(deviceAdminReceiver.getComponentName(app)));
    }

    @Test
    public void unlockNeedsLocationOn() throws Exception {
        MainActivity main = lockedMain();
        ShadowLocationManager shadow = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // With both GPS and network providers off, the click only asks for location to be enabled.
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        camera(main).performClick();
        assertEquals(main.getString(R.string.enable_gps), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMockLocationIsRefused() throws Exception {
        MainActivity main = lockedMain();
        // Same outside point as the confirmed unlock, but flagged as mock, so the refusal comes
        // from the mock flag alone.
        moveTo(24.0, 120.0, true);
        camera(main).performClick();
        assertEquals(main.getString(R.string.mock_location), latestDialogText());
    }

    @Test
    public void withoutAFixGoogleLocationFallsBackToThePassiveProvider() throws Exception {
        MainActivity main = lockedMain();
        camera(main).performClick(); // no fix yet: still counted as inside
        // The second click, still without a fix, reports the Google location failure.
        camera(main).performClick();
        waitFor(() -> main.getString(R.string.google_gps_fail).equals(ShadowToast.getTextOfLatestToast()));
        moveTo(24.0, 120.0, false);
        // The passive-provider fix is what the fallback picks up; the cn_get_location toast
        // announces it, after which the unlock is offered.
        moveTo(LocationManager.PASSIVE_PROVIDER, 24.0, 120.0, false);
        waitFor(() -> main.getString(R.string.cn_get_location).equals(ShadowToast.getTextOfLatestToast()));
        camera(main).performClick();
        assertEquals(main.getString(R.string.dialog_derestict_msg), latestDialogText());
    }

    @Test
    public void geofenceDistanceIsInMetres() throws Exception {
        MainActivity main = enrolledMain("alice");
        // one thousandth of a degree of latitude is about 111 m
        assertEquals(111.3, main.Distance(25.0, 121.0, 25.001, 121.0), 0.5);
    }
}
