package tw.cydetec.geofence;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes the stack trace of an uncaught exception to files/log/ (the folder of TKLogcat and
 * TestActivity), then hands the exception on to the handler it replaced.
 */
public class TKCrashHandler implements Thread.UncaughtExceptionHandler {
    private static TKCrashHandler instance;
    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public static synchronized TKCrashHandler instance() {
        if (instance == null) {
            instance = new TKCrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        // Every screen calls init; the handler is put in place once.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        File folder = new File(context.getFilesDir(), "log");
        folder.mkdirs();
        String name = "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".txt";
        try (FileOutputStream fos = new FileOutputStream(new File(folder, name), true)) {
            fos.write((thread.getName() + "\n" + trace).getBytes("UTF-8"));
        } catch (Exception e) {
            Log.e("TKCrashHandler", "can not write the crash log", e);
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
