/*
 * A thin wrapper over android.util.Log that also knows the app's private log folder. Creating an
 * instance empties that folder. e(Exception) logs the exception together with a location string
 * built from its top stack frame. writeToFile appends time-stamped lines to one file per day in
 * the same folder that the constructor clears.
 */
package tw.cydetec.geofence.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 記錄log，Have Exception切記要使用此物件紀錄
 */

public class TKLogcat {

    private static String TAG = "TKLogcat";
    /**
     * Supplies the package name and files directory, so it must be non-null before the constructor
     * calls deleteFile.
     */
    private Context context;

    /**
     * Every new instance deletes all files already in the log folder.
     */
    public TKLogcat(Context context) {
        this.context = context;
        deleteFile();
    }

    public void v(String sTag, String msg) {
        Log.v(sTag, msg);
    }

    public void d(String sTag, String msg) {
        Log.d(sTag, msg);
    }

    public void i(String sTag, String msg) {
        Log.i(sTag, msg);
    }

    public void w(String sTag, String msg) {
        Log.w(sTag, msg);
    }
    public void e(Exception e) {
        StackTraceElement[] arr = e.getStackTrace();
        String ClassName = arr[0].getClassName().replaceAll(context.getPackageName(), "");
        StringBuilder s = new StringBuilder(ClassName);
        String tag = s.deleteCharAt(0).toString();
        String msg =
                String.format("%s.%s(%s:%d)", context.getPackageName(), arr[0].getMethodName(), tag,
                        arr[0].getLineNumber());

        Log.e("Exception", msg, e);
    }

    /**
     * Level and tag are joined with no separator between them. The file is log-yyyyMMdd.txt,
     * opened in append mode. Nothing is written unless external storage reports mounted, and I/O
     * errors are logged and swallowed.
     */
    private void writeToFile(String level, String tag, String msg) {
        StringBuilder sb =
                new StringBuilder(getTime() + " " + level + tag + ": " + msg + "\n");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date curDate = new Date(System.currentTimeMillis());
        try {
            String filename = "log-" + sdf.format(curDate) + ".txt";
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String folder = context.getFilesDir() + "/log/";
                File fd = new File(folder);
                if (!fd.exists()) {
                    fd.mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(folder + filename, true);
                fos.write(sb.toString().getBytes());
                fos.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "file error", e);
        }
    }

    private String getTime() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // For example, 9:05:03 and 7 ms formats as "09:05:03.007".
        String time = String.format("%02d:%02d:%02d.%03d",
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND));
        return time;
    }

    /**
     * Deletes only the entries directly inside the folder. A non-empty subfolder would not be
     * removed, and any error is logged and ignored.
     */
    public void deleteFile() {
        try {
            String folder = context.getFilesDir() + "/log/";
            File fd = new File(folder);
            if (fd.exists()) {
                File filelist[] = fd.listFiles();
                for (int i = 0; i < filelist.length; i++) {
                    filelist[i].delete();
                }
            }
        } catch (Exception e) {
            Log.d("error", "can not clear file");
        }
    }

}
