package tw.cydetec.geofence.util;

import android.os.AsyncTask;

/**
 * Runs an AsyncTask on the shared thread pool, so it does not wait behind the serial tasks.
 */
public class ConcurrentAsyncTask {

    @SafeVarargs
    public static <Params, Progress, Result> void execute(AsyncTask<Params, Progress, Result> task, Params... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
