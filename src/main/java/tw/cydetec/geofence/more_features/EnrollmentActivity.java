/*
 * Shows the enrolled user's display name, the stored server and the last known location with its
 * time, plus a button that opens that location in a map app. Name and server come from the private
 * "data" preferences, while the location is read from static fields on MainActivity once, when the
 * screen is created, and is not refreshed afterwards.
 */
package tw.cydetec.geofence.more_features;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import tw.cydetec.geofence.CustomStyle;
import tw.cydetec.geofence.MainActivity;
import tw.cydetec.geofence.R;

public class EnrollmentActivity extends AppCompatActivity {
    // Bottom navigation bar
    BottomNavigationView bottomBars;

    SharedPreferences sharedPreferences;
    TextView user, server, original;
    Button btnShowGPS;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enrollment);
        sharedPreferences = getSharedPreferences("data", MODE_PRIVATE);

        // initial() binds the text views that the following setText calls use, so it has to run
        // first.
        initial();
        user.setText(sharedPreferences.getString("userdisplayname", "none"));
        server.setText(sharedPreferences.getString("server", "none"));
        original.setText(MainActivity.nowlatitude + "," + MainActivity.nowlongitude
                + "(" + MainActivity.locationTime + ")");

        btnShowGPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a latitude of 25.03 and a longitude of 121.56 this builds
                // geo:25.03,121.56?z=17, asking for zoom level 17; ACTION_VIEW lets whichever
                // installed app handles geo URIs show it.
                String uri = "geo:" + MainActivity.nowlatitude + "," + MainActivity.nowlongitude + "?z=17";
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            }
        });
    }

    private void initial() {
        user = findViewById(R.id.userName);
        server = findViewById(R.id.serverName);
        original = findViewById(R.id.originalLocation);
        btnShowGPS = findViewById(R.id.btn_gpsView);

        bottomBars = findViewById(R.id.bottom_bar);
        CustomStyle.setOtherPage(getApplicationContext());
        CustomStyle.setBottomBarMenu(bottomBars);
        bottomBars.setSelectedItemId(R.id.navigation_more);
        String pageName = Thread.currentThread().getStackTrace()[2].getClassName();
        bottomBars.setOnNavigationItemSelectedListener(CustomStyle.setBottomBarListener(pageName));
    }
}
