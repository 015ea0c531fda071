/*
 * Runs the app end to end inside one test: it starts a local Core server, opens MainActivity,
 * follows the activities the app launches for up to ten hand-offs, then prints the visible texts
 * of the last screen and draws that screen to a PNG. The main looper is idled before each check,
 * so posted work runs and may start the next activity. The Core server must be stopped whatever
 * happens, which the finally block does.
 */
package tw.cydetec.geofence;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gsf.GservicesProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import core.CoreServer;

/**
 * The start (README): runs the app on Robolectric as its host against the stand-in Core server,
 * launches MainActivity, starts each activity that the app asks for as Android would, prints the
 * texts on the last screen and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The data file and port come from the core.data and core.port system properties.
        // target/core.jks must already exist, or the constructor throws before the try block
        // starts.
        CoreServer core = new CoreServer(new File(System.getProperty("core.data", "stubs/core/core-data.json")),
                Integer.parseInt(System.getProperty("core.port", "8443")), new File("target/core.jks"), "changeit".toCharArray());
        try {
            // Registers the provider so that the app's content queries to this authority resolve
            // during the run.
            Robolectric.setupContentProvider(GservicesProvider.class, GservicesProvider.AUTHORITY);
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Caps the chain at ten hand-offs, so activities that keep starting each other cannot
            // loop forever. The loop ends early once nothing new was started.
            for (int step = 0; step < 10; step++) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next == null) {
                    break;
                }
                // An intent with no component is only printed, and the current activity stays the
                // last screen.
                if (next.getComponent() == null) {
                    System.out.println("The app asks for " + next.getAction());
                    continue;
                }
                System.out.println("The app starts " + next.getComponent().getShortClassName());
                // The intent is passed on so that its extras reach the new activity. Earlier
                // activities are left as they are.
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            // Lets the last activity finish its posted work before its views are read and drawn.
            shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            System.out.println("On the screen of " + activity.getClass().getSimpleName() + ":");
            printTexts(screen);
            // Bitmap.createBitmap throws if the decor view was laid out with zero width or height.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The target directory must already exist, or FileOutputStream throws.
            try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("Saved target/screen.png");
        } finally {
            core.stop();
        }
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // EditText is checked first because it is also a TextView. Its text is printed in brackets
        // even when it is empty.
        if (view instanceof EditText) {
            System.out.println("  [" + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
