/*
 * Robolectric tests of enrollment against the local Core server. They cover Register's success,
 * refusal of bad credentials or too many devices, an empty reply, no network, and form checks made
 * before any request. They also cover the Knox licence result, the form's own controls and
 * branding, and moving old per-file data into the "data" preferences. Most tests first make the
 * app device owner, as provisioning would.
 */
package tw.cydetec.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.samsung.android.knox.EnterpriseDeviceManager;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class EnrollmentTest extends CoreTestCase {

    @Test
    public void unenrolledPhoneStartsOnRegister() {
        start(MainActivity.class);
        // With nothing enrolled, opening MainActivity starts Register as its next activity.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Register.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void registrationReachesTheMainScreen() throws Exception {
        deviceOwner();
        Intent next = registerAs("alice", "alice-pass");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ENROLLED", data.getString("enroll", null));
        assertEquals("Alice Chen", data.getString("userdisplayname", null));
        // These values come from the server's reply for alice: one location, with its radius saved
        // as the string "300.0".
        assertEquals("1", data.getString("locationnumber", null));
        assertEquals("300.0", data.getString("radius0", null));
        // The logo is fetched after enrollment on another thread, so the test waits for the file
        // to appear.
        waitFor(() -> new File(app.getFilesDir(), "logo/log.png").exists());
    }

    @Test
    public void registerRefusesWhatTheServerRefuses() throws Exception {
        deviceOwner();
        // Wrong credentials start no activity and leave the password error dialog as the latest
        // one.
        assertNull(registerAs("alice", "wrong"));
        assertEquals(app.getString(R.string.user_password_error), latestDialogText());

        // The first two enrollments with good credentials are accepted. The third is refused with
        // the too-many-devices message.
        registerAs("alice", "alice-pass");
        registerAs("alice", "alice-pass");
        assertNull(registerAs("alice", "alice-pass"));
        assertEquals(app.getString(R.string.over_max_device), latestDialogText());

        // a reply without a result
        Register register = fillRegister("localhost", "alice", "wrong");
        // Waits for the real task's error dialog first, so it can't arrive later and replace the
        // dialog from the direct onPostExecute call below.
        waitFor(() -> app.getString(R.string.user_password_error).equals(latestDialogText()));
        // Calling onPostExecute with "{}" feeds Register a reply with no result, which must show
        // the unknown connection error.
        register.new RegisterTask().onPostExecute("{}");
        assertEquals(app.getString(R.string.connection_unknown_error), latestDialogText());

        // With every network off, registration fails before reaching the server and shows the
        // connection error.
        networkOff();
        assertNull(registerAs("alice", "alice-pass"));
        assertEquals(app.getString(R.string.connection_error), latestDialogText());
    }

    @Test
    public void registerChecksTheFormFirst() {
        deviceOwner();
        fillRegister("localhost", "alice", "");
        // An empty password is refused with a toast before any request is sent.
        assertEquals(app.getString(R.string.fill_data), ShadowToast.getTextOfLatestToast());
        // A host outside the ones enrollment accepts is refused with its own toast. The assert
        // below shows neither form sent a request.
        fillRegister("enroll.corp.example", "alice", "alice-pass");
        assertEquals(app.getString(R.string.disable_enrollment_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(core.requests().isEmpty());
    }

    @Test
    public void withoutDeviceOwnerTheKnoxLicenceIsRefused() throws Exception {
        // Without device owner, the Knox licence step fails with an "unknown error" toast.
        fillRegister("localhost", "alice", "alice-pass");
        waitFor(() -> "unknown error".equals(ShadowToast.getTextOfLatestToast()));
        // cameraControl stays unset, so the default passed to getString comes back.
        assertEquals("thinking", data.getString("cameraControl", "thinking"));
    }

    @Test
    public void aGrantedKnoxLicenceControlsTheCameraThroughKnox() throws Exception {
        enroll("alice");
        shadowOf(app).clearNextStartedActivities();
        // what Knox answers once a licence is granted (the stand-in never grants one)
        app.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")
                .putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE", 800)
                .putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", 0));
        // The licence broadcast leads the app to start MainActivity and save "knox" as the camera
        // control.
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals("knox", data.getString("cameraControl", null));
        MainActivity main = mainScreen();
        main.findViewById(R.id.imagecamera).performClick();
        // Tapping the camera icon must then disable the camera through Knox's restriction policy.
        waitFor(() -> !EnterpriseDeviceManager.getInstance(app).getRestrictionPolicy().isCameraEnabled(false));
    }

    @Test
    public void registerFormControls() {
        Register register = start(Register.class);
        EditText password = register.findViewById(R.id.editText_Password);
        // Each tap on the eye switches the password between shown and hidden.
        register.findViewById(R.id.rl_layout_eye).performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        register.findViewById(R.id.rl_layout_eye).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        View rowDomain = register.findViewById(R.id.rowDomain);
        assertFalse(shown(rowDomain));
        ((CheckBox) register.findViewById(R.id.checkboxisdomain)).setChecked(true);
        assertTrue(shown(rowDomain));
        // Checking the domain box shows its row with "corp" already in the field.
        assertEquals("corp", ((EditText) register.findViewById(R.id.editText_Domain)).getText().toString());

        // a branded host: the domain row comes filled in and the server row goes
        CustomStyle.setRegisterPage("geofence.customer-d.example", new View[]{
                register.findViewById(R.id.textViewPassword), register.findViewById(R.id.rl_layout_eye),
                register.findViewById(R.id.rowServer), rowDomain, register.findViewById(R.id.checkboxisdomain),
                register.findViewById(R.id.editText_Domain), password});
        // The server row is hidden, and the domain field holds the host's second label.
        assertFalse(shown(register.findViewById(R.id.rowServer)));
        assertEquals("customer-d", ((EditText) register.findViewById(R.id.editText_Domain)).getText().toString());

        // Cancel finishes Register.
        register.findViewById(R.id.button_cancel_re).performClick();
        assertTrue(register.isFinishing());
    }

    @Test
    public void oldFileDataMovesIntoPreferences() throws Exception {
        deviceOwner();
        // The old layout keeps each value in a file named mysecondfile inside a folder named after
        // the key. The enrollx folder holds the enroll state.
        for (String[] entry : new String[][]{{"server", "localhost"}, {"port", "8443"}, {"enrollID", "E7"},
                {"enrollx", "ENROLLED"}, {"username", "alice"}, {"isGPSLocation", "false"}}) {
            File folder = new File(app.getFilesDir(), entry[0]);
            folder.mkdirs();
            try (FileWriter writer = new FileWriter(new File(folder, "mysecondfile"))) {
                writer.write(entry[1]);
            }
        }
        // Opening MainActivity copies the values into preferences, storing enrollx under "enroll",
        // and deletes the old files.
        start(MainActivity.class);
        assertEquals("localhost", data.getString("server", null));
        assertEquals("E7", data.getString("enrollID", null));
        assertEquals("ENROLLED", data.getString("enroll", null));
        assertFalse(new File(app.getFilesDir(), "server/mysecondfile").exists());
    }
}
