/*
 * Reads every file under files/log/, sorted by path, and shows each file's name followed by its
 * UTF-8 text in one TextView. A file that can't be read shows the exception in its place.
 */
package tw.cydetec.geofence;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Lists the log files under files/log/ with their text, newest name last.
 */
public class TestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        StringBuilder logs = new StringBuilder();
        File[] files = new File(getFilesDir(), "log").listFiles();
        // listFiles gives null when the folder doesn't exist yet, and then the view is left empty.
        if (files != null) {
            // Files compare by path, so names of the form crash-yyyyMMdd-HHmmss fall in time
            // order.
            Arrays.sort(files);
            for (File file : files) {
                logs.append(file.getName()).append('\n');
                try {
                    logs.append(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
                } catch (Exception e) {
                    logs.append(e).append('\n');
                }
                logs.append('\n');
            }
        }
        ((TextView) findViewById(R.id.tv_log)).setText(logs);
    }
}
