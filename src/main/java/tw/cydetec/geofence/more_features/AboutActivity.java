/*
 * Shows a web page inside the app whose address is the "aboutUrl" value from the private "data"
 * preferences, under the shared bottom navigation bar with the More tab selected. onCreate opens
 * the preferences before calling initial(), which reads them to pick the URL.
 */
package tw.cydetec.geofence.more_features;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tw.cydetec.geofence.CustomStyle;
import tw.cydetec.geofence.R;

public class AboutActivity extends AppCompatActivity{
    BottomNavigationView bottomBars;
    SharedPreferences sharedPreferences;
    WebView webViewAbout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        sharedPreferences = getSharedPreferences("data", MODE_PRIVATE);

        initial();
    }

    private void initial(){
        bottomBars = findViewById(R.id.bottom_bar);
        CustomStyle.setOtherPage(getApplicationContext());
        CustomStyle.setBottomBarMenu(bottomBars);
        bottomBars.setSelectedItemId(R.id.navigation_more);
        // Index 2 falls on a frame within this class, so this yields the activity's fully
        // qualified class name, which the shared listener receives as the current page.
        String pageName = Thread.currentThread().getStackTrace()[2].getClassName();
        bottomBars.setOnNavigationItemSelectedListener(CustomStyle.setBottomBarListener(pageName));

        webViewAbout = findViewById(R.id.wv_about);
        webViewAbout.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links loading inside this view instead of handing
        // them to an outside browser.
        webViewAbout.setWebViewClient(new WebViewClient());
        webViewAbout.loadUrl(sharedPreferences.getString("aboutUrl", ""));
    }
}
