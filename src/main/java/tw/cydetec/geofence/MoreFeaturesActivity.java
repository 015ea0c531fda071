/*
 * Shows the "more" tab: a bottom navigation bar styled by CustomStyle and buttons that open the
 * enrollment, about and messages screens. The about and messages buttons appear only when their
 * "aboutEnable" and "messageEnable" flags in the "data" preferences are true; enrollment is always
 * visible. Back opens MainActivity and closes this screen.
 */
package tw.cydetec.geofence;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import tw.cydetec.geofence.more_features.AboutActivity;
import tw.cydetec.geofence.more_features.EnrollmentActivity;
import tw.cydetec.geofence.more_features.MessagesActivity;

public class MoreFeaturesActivity extends AppCompatActivity {

    DevicePolicyManager devicePolicyManager;

    BottomNavigationView bottomBars;

    Button btnEnrollment, btnAbout, btnMessage;

    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_more_features);

        sharedPreferences = getSharedPreferences("data", MODE_PRIVATE);

        initial();

        btnClick();
    }

    private void initial(){

        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

        bottomBars = findViewById(R.id.bottom_bar);
        CustomStyle.setOtherPage(getApplicationContext());
        CustomStyle.setBottomBarMenu(bottomBars);
        // The tab is selected before the listener is attached, so marking it does not fire
        // navigation.
        bottomBars.setSelectedItemId(R.id.navigation_more);
        // On Android, stack element 2 is the frame of initial() itself, so the listener is given
        // this activity's class name.
        bottomBars.setOnNavigationItemSelectedListener(CustomStyle.setBottomBarListener(Thread.currentThread().getStackTrace()[2].getClassName()));

        btnEnrollment = findViewById(R.id.btn_enrollment);
        btnAbout = findViewById(R.id.btn_about);
        btnMessage = findViewById(R.id.btn_messages);

        if (sharedPreferences.getBoolean("aboutEnable", false)) {
            btnAbout.setVisibility(View.VISIBLE);
        } else {
            btnAbout.setVisibility(View.GONE);
        }

        if (sharedPreferences.getBoolean("messageEnable", false)) {
            btnMessage.setVisibility(View.VISIBLE);
        } else {
            btnMessage.setVisibility(View.GONE);
        }
    }

    private void btnClick(){

        View.OnClickListener onClickListener = new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                switch (view.getId()){

                    case R.id.btn_enrollment:
                        startActivity(new Intent(getApplicationContext(), EnrollmentActivity.class));
                        break;

                    case R.id.btn_about:
                        startActivity(new Intent(getApplicationContext(), AboutActivity.class));
                        break;

                    case R.id.btn_messages:
                        startActivity(new Intent(getApplicationContext(), MessagesActivity.class));
                        break;
                }
            }
        };

        btnEnrollment.setOnClickListener(onClickListener);
        btnAbout.setOnClickListener(onClickListener);
        btnMessage.setOnClickListener(onClickListener);
    }

    //監聽 返回鍵
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // MainActivity is started explicitly and this screen finished, so back always lands on the
        // main tab rather than whatever was below.
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }
}
