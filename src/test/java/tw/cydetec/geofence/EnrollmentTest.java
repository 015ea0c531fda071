package tw.cydetec.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class EnrollmentTest extends CoreTestCase {

    @Test
    public void unenrolledPhoneStartsOnRegister() {
        start(MainActivity.class);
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
        assertEquals("1", data.getString("locationnumber", null));
        assertTrue(core.requests().toString().contains("EFencingEnrollment"));
    }
}
