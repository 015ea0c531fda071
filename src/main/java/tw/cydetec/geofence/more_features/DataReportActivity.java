/*
 * Shows a server-generated data report for this enrollment in an embedded web view, under the
 * shared bottom navigation bar with the Data tab selected. The report URL is built from the stored
 * server host, a port string resource and the stored enrollment ID, so the preferences must be
 * opened in onCreate before initial() runs. Pressing back opens MainActivity afresh.
 */
package tw.cydetec.geofence.more_features;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tw.cydetec.geofence.CustomStyle;
import tw.cydetec.geofence.MainActivity;
import tw.cydetec.geofence.R;

public class DataReportActivity extends AppCompatActivity{
    BottomNavigationView bottomBars;

    WebView webViewDataReport;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_report);
        getSupportActionBar().hide(); // hide title bar
        sharedPreferences = getSharedPreferences("data", MODE_PRIVATE);

        initial();
    }

    private void initial(){
        bottomBars = findViewById(R.id.bottom_bar);
        CustomStyle.setOtherPage(getApplicationContext());
        CustomStyle.setBottomBarMenu(bottomBars);
        bottomBars.setSelectedItemId(R.id.navigation_data);
        String pageName = Thread.currentThread().getStackTrace()[2].getClassName();
        bottomBars.setOnNavigationItemSelectedListener(CustomStyle.setBottomBarListener(pageName));

        webViewDataReport = findViewById(R.id.wv_dataReport);
        webViewDataReport.getSettings().setJavaScriptEnabled(true);
        webViewDataReport.setWebViewClient(new WebViewClient());

        webViewDataReport.loadUrl("https://" + sharedPreferences.getString("server", "") + ":" + getString(R.string.register_default_port) +
                "/Core/app/DataReport.jsp?enrollId=" + sharedPreferences.getString("enrollID", "0"));
    }

    // Override 'back' button to back to Main page
    @Override
    public void onBackPressed() {
        // super closes this activity, and MainActivity is then started explicitly so back lands on
        // the main page whatever sits beneath in the stack.
        super.onBackPressed();
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }
}
