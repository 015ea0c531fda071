/*
 * Downloads an image from the URL given as the first execute argument on a background thread, then
 * on the UI thread saves it as PNG to logo/log.png under the app's internal files directory. A
 * download or decode failure yields null, and nothing is written.
 */
package tw.cydetec.geofence;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class DownCompanyLogo extends AsyncTask<String, Void, Bitmap> {

    Context context;

    public DownCompanyLogo(Context c){
        context = c;
    }

    @Override
    protected Bitmap doInBackground(String... strings) {
        Bitmap bitmap = null;
        try {
            URL url = new URL(strings[0]);
            InputStream inputStream = url.openStream();
            // decodeStream returns null for data it cannot decode, which also skips saving.
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (Exception e) {
            Log.e("Logo", "路徑內無設定Logo");
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if(bitmap != null) {
            File companyLogoPath = context.getFilesDir();
            Log.d("in", companyLogoPath + "");

            File dir = new File(companyLogoPath+"/logo/");
            if (!dir.exists())
                dir.mkdirs();

            try {
                // Overwrites any earlier logo; PNG is lossless, so the quality value 100 is
                // ignored.
                FileOutputStream outputStream = new FileOutputStream(dir + "/log.png");
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
