/*
 * Unit tests of small rules: which page flags ActivityParam stores and reports as changed, how
 * TkConnection reports refused and unreachable requests, and when Utils treats the camera as
 * controllable.
 */
package tw.cydetec.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import tw.cydetec.geofence.util.ActivityParam;
import tw.cydetec.geofence.util.Utils;

public class RulesTest extends CoreTestCase {

    @Test
    public void pageFlagsReportAChangeOnlyWhenOneDiffers() {
        ActivityParam param = new ActivityParam();
        // Element 0 is the change flag. It is false for an empty object and true when a value
        // differs from the stored one. A true last argument forces it true even when nothing
        // differs.
        assertFalse(param.saveParamToSpf("{}", data, false)[0]);
        assertTrue(param.saveParamToSpf("{\"dataEnable\":true}", data, false)[0]);
        assertTrue(data.getBoolean("dataEnable", false));
        assertFalse(param.saveParamToSpf("{\"dataEnable\":true}", data, false)[0]);
        assertTrue(param.saveParamToSpf("{\"dataEnable\":true}", data, true)[0]);
        // no answer from the server: nothing changes
        assertFalse(param.saveParamToSpf(null, data, false)[0]);
        assertTrue(data.getBoolean("dataEnable", false));
    }

    @Test
    public void theAboutAddressIsKeptOnlyWithTheAboutPage() {
        ActivityParam param = new ActivityParam();
        // aboutUrl alone is dropped; it is stored only when aboutEnable arrives in the same reply.
        param.saveParamToSpf("{\"aboutUrl\":\"https://localhost/a\"}", data, false);
        assertNull(data.getString("aboutUrl", null));
        param.saveParamToSpf("{\"aboutEnable\":true,\"aboutUrl\":\"https://localhost/a\"}", data, false);
        assertEquals("https://localhost/a", data.getString("aboutUrl", null));
    }

    @Test
    public void aRefusedRequestKeepsItsStatusAndAnUnreachableServerIsANetworkError() {
        TkConnection connection = new TkConnection("localhost");
        try {
            connection.get("/Core/none");
            fail();
        } catch (TkException e) {
            // A refused request keeps its HTTP status at the start of the exception message.
            assertTrue(e.getMessage().startsWith("404"));
        }
        // Port 1 makes the server unreachable; the failure is the shared networkException
        // instance, so it is checked by identity.
        connection.setPort("1");
        try {
            connection.get("/Core/1/device/policy");
            fail();
        } catch (TkException e) {
            assertSame(TkException.networkException, e);
        }
    }

    @Test
    public void theCameraIsControlledAsDeviceOwnerOrThroughKnox() {
        assertFalse(Utils.isControlCamera());
        data.edit().putString("cameraControl", "knox").commit();
        assertTrue(Utils.isControlCamera());
        // Preferences are cleared first so the knox setting cannot account for the result under
        // device owner.
        data.edit().clear().commit();
        deviceOwner();
        assertTrue(Utils.isControlCamera());
    }
}
