/*
 * Shows the alarm tab, a list of daily lock times kept by AlarmAdapter. The list is filled from
 * the saved preferences when the screen is created. A button opens a 24-hour time picker, and the
 * chosen time is added as an "HH:mm" string. CustomStyle styles and wires the bottom bar. Back
 * opens MainActivity and then finishes this screen.
 */
package tw.cydetec.geofence;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The alarm tab: daily times at which the camera is locked.
 */
public class AlarmActivity extends AppCompatActivity {
    BottomNavigationView bottomBars;
    ListView lvAlarm;
    AlarmAdapter alarmAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        initial();
    }

    private void initial() {
        bottomBars = findViewById(R.id.bottom_bar);
        CustomStyle.setOtherPage(getApplicationContext());
        CustomStyle.setBottomBarMenu(bottomBars);
        bottomBars.setSelectedItemId(R.id.navigation_alarm);
        // The listener is given a class name read from the current stack rather than a literal, so
        // moving this call into another method or class changes which frame's class is passed.
        bottomBars.setOnNavigationItemSelectedListener(CustomStyle.setBottomBarListener(Thread.currentThread().getStackTrace()[2].getClassName()));

        lvAlarm = findViewById(R.id.lv_alarm);
        // The adapter owns and changes the empty list it is given. loadShared both fills the list
        // and arms each saved time's alarm again every time this screen is created.
        alarmAdapter = new AlarmAdapter(new ArrayList<String>(), getApplicationContext());
        lvAlarm.setAdapter(alarmAdapter);
        alarmAdapter.loadShared();

        findViewById(R.id.btn_add_alarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar now = Calendar.getInstance();
                new TimePickerDialog(AlarmActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Zero padding turns 7:05 into "07:05". This keeps the string sort in
                        // AlarmAdapter.add in time order, and lets the same time typed twice be
                        // caught by string equality.
                        alarmAdapter.add(String.format("%02d:%02d", hourOfDay, minute));
                    }
                }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // MainActivity is started explicitly and this screen finished, so Back always lands on the
        // main screen, whatever is below on the back stack.
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }
}
