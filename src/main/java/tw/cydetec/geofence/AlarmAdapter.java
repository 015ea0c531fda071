/*
 * Keeps a sorted list of daily "HH:mm" times, saves it as one comma-joined string under "times" in
 * the "alarm" preferences, and keeps one exact AlarmManager alarm aimed at AlarmReceiver for each
 * time. loadShared rebuilds the list from the preferences and arms every time again. add and
 * remove change the list, save it, and then set or cancel that one time's alarm. A time's
 * PendingIntent is found again through its minute-of-day request code, so setting and cancelling
 * match only while the time string is the same.
 */
package tw.cydetec.geofence;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

/**
 * The alarm tab's list of daily times (HH:mm). The times are kept in the "alarm" preferences,
 * apart from "data", which a new enrollment clears; each has an AlarmManager alarm to
 * AlarmReceiver at its next occurrence.
 */
public class AlarmAdapter extends BaseAdapter {
    private static final String KEY_TIMES = "times";
    private ArrayList<String> alarmClocks;
    private Context context;
    private SharedPreferences sharedPreferences;

    public AlarmAdapter(ArrayList<String> alarmClocks, Context context) {
        this.alarmClocks = alarmClocks;
        this.context = context;
        this.sharedPreferences = context.getSharedPreferences("alarm", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved times into the list and sets the alarm of each.
     */
    public void loadShared() {
        alarmClocks.clear();
        String times = sharedPreferences.getString(KEY_TIMES, "");
        // The empty check matters because "".split(",") yields one empty element, and minuteOfDay
        // would throw when parsing it. "07:05,18:30" becomes ["07:05", "18:30"].
        if (!times.isEmpty()) {
            alarmClocks.addAll(Arrays.asList(times.split(",")));
        }
        for (String time : alarmClocks) {
            setAlarm(time);
        }
        notifyDataSetChanged();
    }

    public void add(String time) {
        // A time already in the list is ignored, so it never gets a second list entry for the same
        // request code.
        if (!alarmClocks.contains(time)) {
            alarmClocks.add(time);
            Collections.sort(alarmClocks);
            save();
            setAlarm(time);
        }
    }

    /**
     * The removed string is needed to rebuild a PendingIntent equal to the one that was set, which
     * is what cancel matches on.
     */
    public void remove(int position) {
        String time = alarmClocks.remove(position);
        save();
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent(time));
    }

    private void save() {
        // commit writes at once, before the alarm is changed. An empty list joins to "", which
        // loadShared reads back as no times.
        sharedPreferences.edit().putString(KEY_TIMES, TextUtils.join(",", alarmClocks)).commit();
        notifyDataSetChanged();
    }

    private void setAlarm(String time) {
        int minuteOfDay = minuteOfDay(time);
        Calendar calendar = Calendar.getInstance();
        // For "18:30", minuteOfDay gives 1110, so the hour is set to 1110 / 60 = 18 and the minute
        // to 1110 % 60 = 30.
        calendar.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
        calendar.set(Calendar.MINUTE, minuteOfDay % 60);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // A time already past today rings tomorrow.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm fires once. The next day's alarm is set when AlarmReceiver calls loadShared
        // again after it rings.
        alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent(time));
    }

    /**
     * One PendingIntent a time of day: its request code is the minute of the day.
     */
    private PendingIntent pendingIntent(String time) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("time", time);
        // The request code is the minute of the day, for example "07:05" gives 425, so distinct
        // times in 00:00 to 23:59 get distinct codes from 0 to 1439. FLAG_UPDATE_CURRENT keeps one
        // PendingIntent per code and refreshes its "time" extra.
        return PendingIntent.getBroadcast(context, minuteOfDay(time), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static int minuteOfDay(String time) {
        String[] hourMinute = time.split(":");
        // Expects two integer parts around a colon. A string without a colon or with non-numbers
        // throws.
        return Integer.parseInt(hourMinute[0]) * 60 + Integer.parseInt(hourMinute[1]);
    }

    @Override
    public int getCount() {
        return alarmClocks.size();
    }

    @Override
    public Object getItem(int position) {
        return alarmClocks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alarm, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_alarm_time)).setText(alarmClocks.get(position));
        // The listener is set on every bind, so a recycled row deletes the position it now shows
        // and not the one it was first made for.
        convertView.findViewById(R.id.btn_alarm_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remove(position);
            }
        });
        return convertView;
    }
}
