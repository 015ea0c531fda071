/*
 * Tailors the registration and main screens to the server host, then remembers a context and four
 * feature flags in static fields that later calls read. setMainActivityPage picks the logo, hides
 * or shows views and settles which features are enabled. setBottomBarMenu then drops the menu
 * items for disabled features. The listener from setBottomBarListener starts the chosen screen
 * through the stored context. setMainActivityPage, or setOtherPage for the context alone, must run
 * before the other two, because they read these fields.
 */
package tw.cydetec.geofence;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.ActionBar;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import tw.cydetec.geofence.more_features.DataReportActivity;

public class CustomStyle {
    /**
     * Read only when a navigation item is tapped, so it holds whichever context
     * setMainActivityPage or setOtherPage stored last, and must be set before the first tap.
     */
    static private Context context;
    /**
     * These flags start false, so calling setBottomBarMenu before setMainActivityPage removes all
     * four items.
     */
    static private boolean logEnable;
    static private boolean alarmEnable;
    static private boolean moreEnable;
    static private boolean dataReportEnable;

    /**
     * Indices in set: 0 is the field label, 2 the device-name row, 3 the add-by-user row, 4 its
     * checkbox, 5 the user field and 6 the password field. Any url needs at least four entries,
     * and the two hosts that show the add-by-user row need seven. A null url throws
     * NullPointerException in the switch.
     */
    public static void setRegisterPage (String url, View[] set) {
        ((LinearLayout)set[3]).setVisibility(View.GONE);  //add by user

        switch (url) {
            case "byod.customer-b.example":
            case "byod.customer-a.example":
            case "byod1.customer-a.example":
                ((TextView)set[0]).setText(R.string.register_fieldname_MAC);    //custom register field name
                break;

            case "geofence.customer-d.example":
            case "geofence.customer-e.example":
                ((LinearLayout)set[2]).setVisibility(View.GONE);  //device name
                ((LinearLayout)set[3]).setVisibility(View.VISIBLE);  //add by user
                ((CheckBox)set[4]).setChecked(true);  // check add by user
                // Both hosts share the branch above, and this exact-match test picks the preset
                // user name for each.
                if (url.equals("geofence.customer-d.example"))
                    ((EditText) set[5]).setText("customer-d");    //add user
                else if (url.equals("geofence.customer-e.example"))
                    ((EditText) set[5]).setText("customer-e");    //add user

                ((EditText) set[6]).setTransformationMethod(PasswordTransformationMethod.getInstance());    //password
                break;
        }
    }

    public static void setMainActivityPage (Context context, String dnsServer, View[] set, final ActionBar actionBar,
                                            boolean defaultLogEnable, boolean defaultAlarmEnable, boolean defaultMoreEnable,
                                            boolean defaultDataReportEnable, String domain) {
        CustomStyle.context = context;

        // The caller's defaults come first. The switch may override the first three only when
        // customIsNewServer is false. dataReportEnable always keeps its default.
        logEnable = defaultLogEnable;
        alarmEnable = defaultAlarmEnable;
        moreEnable = defaultMoreEnable;
        dataReportEnable = defaultDataReportEnable;

        // Each known host sets its own logo. Only the default branch touches set[1] for hosts
        // other than the two that hide it.
        switch (dnsServer) {
            case "byod.customer-b.example":
                ((ImageView) set[0]).setImageResource(R.drawable.logo_hejian);
                if (MainActivity.customIsNewServer == false) {
                    logEnable = true;
                    alarmEnable = true;
                    moreEnable = true;
                }
                break;

            case "byod.customer-a.example":
            case "byod1.customer-a.example":
                ((ImageView) set[0]).setImageResource(R.drawable.logo_umc);
                if (MainActivity.customIsNewServer == false) {
                    logEnable = true;
                    alarmEnable = true;
                    moreEnable = true;
                }
                break;

            case "geofence.customer-d.example":
            case "geofence.customer-e.example":
                ((ImageView)set[0]).setImageResource(R.drawable.logo_phison);
                ((TextView)set[1]).setVisibility(View.INVISIBLE);  // hide e-fence
                // Hidden only for these two hosts, and nothing in this class shows the action bar
                // again.
                actionBar.hide();

                // These two hosts turn the features off on an old server, while the other known
                // hosts turn them on.
                if (MainActivity.customIsNewServer == false) {
                    logEnable = false;
                    alarmEnable = false;
                    moreEnable = false;
                }
                break;

            case "byod.customer-c.example":
                ((ImageView)set[0]).setImageResource(R.drawable.logo_united_semi);
                if (MainActivity.customIsNewServer == false) {
                    logEnable = true;
                    alarmEnable = true;
                    moreEnable = true;
                }
                break;

            // A logo saved as log.png in the app's files directory, under logo, wins over the
            // bundled default.
            default:    // Other brands: use the downloaded logo if present
                File logFile = new File(CustomStyle.context.getFilesDir()+"/logo/log.png");
                if (logFile.exists()) {
                    ((ImageView)set[0]).setImageBitmap(BitmapFactory.decodeFile(CustomStyle.context.getFilesDir()+"/logo/log.png"));
                }
                else {
                    ((ImageView) set[0]).setImageResource(R.drawable.logo_efence);
                }

                // Visibility follows domain, not dnsServer. For example, an unlisted dnsServer
                // with a domain from this list still shows set[1].
                switch (domain) {
                    case "byod.customer-b.example":
                    case "byod.customer-a.example":
                    case "byod1.customer-a.example":
                    case "byod.customer-c.example":
                        ((TextView)set[1]).setVisibility(View.VISIBLE);
                        break;

                    default:
                        ((TextView)set[1]).setVisibility(View.INVISIBLE);
                        break;
                }

                break;
        }
    }

    public static void setOtherPage (Context context) {
        CustomStyle.context = context;
    }

    /**
     * Menu.removeItem does nothing when the item is already gone, so repeated calls are harmless.
     */
    public static void setBottomBarMenu (BottomNavigationView set) {
        if (logEnable == false)
            set.getMenu().removeItem(R.id.navigation_log);
        if (alarmEnable == false)
            set.getMenu().removeItem(R.id.navigation_alarm);
        if (moreEnable == false)
            set.getMenu().removeItem(R.id.navigation_more);
        if (dataReportEnable == false)
            set.getMenu().removeItem(R.id.navigation_data);
    }

    /**
     * The listener keeps runningClass so that tapping the current screen's own item starts
     * nothing.
     */
    public static BottomNavigationView.OnNavigationItemSelectedListener setBottomBarListener (final String runningClass) {
        return new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Intent intent = new Intent();
                // Returning true marks the tapped item as selected, and that happens only when a
                // new screen is started.
                switch (item.getItemId()) {
                    case R.id.navigation_efence:
                        // 只在其它Activity才需要跳回首頁
                        if (!runningClass.equals(MainActivity.class.getName())) {
                            intent.setClass(context, MainActivity.class);
                            // Needed because the stored context may not be an Activity, and
                            // starting an activity from a non-Activity context requires a new
                            // task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                            return true;
                        }
                        break;

                    case R.id.navigation_log:
                        // 只在其它Activity才需要跳回Log
                        if (!runningClass.equals(CameraLogActivity.class.getName())) {
                            intent.setClass(context, CameraLogActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                            return true;
                        }
                        break;

                    case R.id.navigation_more:
                        // 只在其它Activity才需要跳到More
                        if (!runningClass.equals(MoreFeaturesActivity.class.getName())) {
                            intent.setClass(context, MoreFeaturesActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                            return true;
                        }
                        break;

                    case R.id.navigation_alarm:
                        // 只在其它Activity才需要跳到Alarm
                        if (!runningClass.equals(AlarmActivity.class.getName())) {
                            intent.setClass(context, AlarmActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                            return true;
                        }
                        break;

                    case R.id.navigation_data:
                        // 只在其它Activity才需要跳到Data Report
                        if (!runningClass.equals(DataReportActivity.class.getName())) {
                            intent.setClass(context, DataReportActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                            return true;
                        }
                        break;
                }

                // Reached for the current screen's item or an unknown id, so the bar's selection
                // stays unchanged.
                return false;
            }
        };
    }
}
