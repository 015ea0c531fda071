/*
 * Restarts CheckService from an activity with no screen of its own. It stops the service, starts
 * it again when BootUpService.isServiceRunning reports it is not running, and then closes itself
 * at once.
 */
package tw.cydetec.geofence;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class PhisonUseAgent extends AppCompatActivity
{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        stopService(new Intent(this, CheckService.class));
        if (!BootUpService.isServiceRunning(this, CheckService.class.getName()))
        {
            Log.d("PhisonUseAgent","CheckService start");

            // From Android O on, a background start must go through startForegroundService.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
            {
                this.startForegroundService(new Intent(this, CheckService.class));
            }
            else
            {
                startService(new Intent(this, CheckService.class));
            }
        }

        finish();
    }
}
