/*
 * A foreground Android service that polls a management server on a background thread and applies
 * its replies. It disables or enables the camera through device admin or Knox, runs queued lock
 * and wipe commands, caches geofence and status fields in the "data" SharedPreferences, and sends
 * local broadcasts to the app. onCreate shows the foreground notification and registers a
 * user-switch receiver and a screen-on receiver. onStartCommand loads settings, builds a
 * TkConnection, schedules the next app alarm, and starts the polling loop unless mdmType is one of
 * two excluded values. Fields such as enrollStatus, action, tkConnection and devicePolicyManager
 * are read and written by the polling thread, the short-lived worker threads and the receivers.
 */
package tw.cydetec.geofence;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.cydetec.geofence.util.Utils;

/**
 * CheckService is Polling Service.
 * Constant check the device's status, sent broadcast to listener for camera status,
 * check the device is lock and wipe.
 * @Note
 * This Service is polling mechanism. Default time is 5 min.
 * */
public class CheckService extends Service {

    /**
     * Built in onStartCommand with server and port from loadData; worker threads build a bare
     * instance, with neither set, if this is still null when they run.
     */
    private TkConnection tkConnection;
    /**
     * Loop flag for the polling thread: reset to false on each onStartCommand and set to true in
     * onDestroy.
     */
    private boolean threadDisable = false;
    /**
     * Kept so onDestroy can interrupt the thread's sleep; only the thread from the latest
     * onStartCommand is referenced.
     */
    private Thread pollingThread;
    /**
     * Extras for the "android.intent.action.test" broadcast: checkStatus sets LOCKMODE to true,
     * and sets REQUEST to true on RESTRICT and false on DERESTRICT.
     */
    boolean REQUEST,LOCKMODE;
    DevicePolicyManager devicePolicyManager;
    ComponentName componentName;
    /**
     * Both start empty, but loadData replaces them with null when the "server" or "port" key is
     * missing.
     */
    String server ="";
    String port = "";
    /**
     * enroll gates the polling loop; enrollStatus and action hold the last server reply and keep
     * their old values when a reply omits the key.
     */
    String enroll , enrollStatus = "",action = "",isGPSLocation,geoFenceLocation = null,applicationApprovedStatus = null,enrollID;
    SharedPreferences DataSharedPreferences;
    TKCrashHandler tkCrashHandler;
    String result , username;
    /**
     * Parsed geofence array from the last reply that carried "geofenceLocation".
     */
    JSONArray resultLocation = null;
    /**
     * Polling sleep in seconds, 300 by default; loadData and the DPC branch replace it with
     * PollingInterval * 60.
     */
    long checkServiceSleepTime = 5 * 60;
    /**
     * Starts as "" so the equals checks against the excluded values never hit null.
     */
    String mdmType = "";



    /**
     * On ACTION_USER_BACKGROUND, and only while "lock" is true, reports the switch to the server
     * at once if online; otherwise it stores "hasSwitchUser" so checkIsSwitchUser resends it on a
     * later polling pass.
     */
    BroadcastReceiver switchUserReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_USER_BACKGROUND)) {
                SharedPreferences pref = context.getSharedPreferences("data", Context.MODE_PRIVATE);
                mdmType = pref.getString("mdmType", "");
                if (!mdmType.equals("AirWatch") && !mdmType.equals("MobileIron")) {
                    Boolean isLock = pref.getBoolean("lock", false);
                    if (isLock) {
                        Log.d("InLock", "Switch to another user...");
                        if (isConnected()) {
                            String enroll_id = pref.getString("enrollID", null);
                            TkConnection tkConnection = new TkConnection();
                            // Receivers run on the main thread, so the network call is moved to a
                            // new thread.
                            Thread threadClock = new Thread() {
                                public void run() {
                                    try {
                                        String result = tkConnection.sandUserEvent(enroll_id,1);
                                        Log.d("SwitchUserResult",result);
                                    } catch (TkException e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            threadClock.start();
                        } else {
                            // commit writes synchronously, so the flag is stored before the
                            // receiver returns, even if the process dies soon after.
                            pref.edit().putBoolean("hasSwitchUser",true).commit();
                        }
                    } else {
                        Log.d("User", "\uff33witch to another user...");
                    }
                }
            }
            // Switching back to the primary user is only logged.
            if (intent.getAction().equals(Intent.ACTION_USER_FOREGROUND)) {
                Log.d("User","\uff33witch back to primary user...");
            }
        }
    };
    /**
     * Each screen-on runs checkStatus at once instead of waiting for the next polling pass, and
     * restarts this service if it is not running.
     */
    BroadcastReceiver screenON = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receivers are registered in onCreate, before onStartCommand assigns
            // DataSharedPreferences, so the field is set here before checkStatus reads it.
            DataSharedPreferences = getSharedPreferences("data", Context.MODE_PRIVATE);
            mdmType = DataSharedPreferences.getString("mdmType", "");
            if (!mdmType.equals("AirWatch") && !mdmType.equals("MobileIron") && intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.d("BootUp", "ACTION_SCREEN_ON");
                checkStatus();

                //是否正在ANDROID_FOR_WORK流程中
                int isDPCProcess = DataSharedPreferences.getInt("isDPCProcess",0);
                // Mirrors the polling loop: the enterprise policy task runs only when isDPCProcess
                // is 2.
                if(2 == isDPCProcess ){
                    loadAndroidEnterprisePolicy();
                }
                //判斷服務是否存活
                boolean isRunning = BootUpService.isServiceRunning(context, CheckService.class.getName());
                if(!isRunning){
                    Intent intent2 = new Intent(context,CheckService.class);
                    // From Android O a background start must use startForegroundService; the
                    // service meets that by calling startForeground in onCreate through
                    // startNotification.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intent2);
                    }else{
                        context.startService(intent2);
                    }
                }
            }
        }
    };



    /**
     * Each call reloads settings, replaces tkConnection and starts a new polling thread, which
     * keeps running until threadDisable becomes true.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cleared so the loop runs again after an earlier onDestroy set it.
        threadDisable = false;
        DataSharedPreferences = getApplication().getSharedPreferences("data",MODE_PRIVATE);
        // Must run before the TkConnection setup, because it fills server and port.
        loadData(DataSharedPreferences);
        tkConnection = new TkConnection();
        tkConnection.setPort(port);
        tkConnection.setServer(server);

        // Runs on every start, whatever mdmType is.
        setAppAlarmTime();

        // For the two excluded mdmType values the service keeps its notification and receivers but
        // never polls.
        if (!mdmType.equals("AirWatch") && !mdmType.equals("MobileIron")) {
            //設定Thread
            pollingThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    while (!threadDisable) {
                        try {
                            // Admin status is read again on each pass, so turning device admin on
                            // or off takes effect on the next pass.
                            componentName = new ComponentName(getApplicationContext(),deviceAdminReceiver.class);
                            devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                            boolean active = devicePolicyManager.isAdminActive(componentName);

                            //有註冊&&有啟動device admin為true && 有網路
                            if ("ENROLLED".equals(enroll) && active && isConnected()) {
                                //是否正在ANDROID_FOR_WORK流程中
                                int isDPCProcess = DataSharedPreferences.getInt("isDPCProcess",0);
                                if(2 == isDPCProcess ){
                                    // In DPC mode the interval is read again each pass; for
                                    // example PollingInterval 10 gives 600 seconds and a sleep of
                                    // 600000 ms.
                                    checkServiceSleepTime = DataSharedPreferences.getInt("PollingInterval",5) * 60;//秒
                                    checkLockAndWipe();
                                    loadAndroidEnterprisePolicy();
                                }
                                // checkStatus starts its own thread, so the loop goes on to sleep
                                // without waiting for the server reply.
                                checkStatus();
                                //補傳scv
                                checkIsSwitchUser();
                            }
                            //Thread睡覺
                            Log.d("CheckService",checkServiceSleepTime + "秒Check Service");
                            // The interrupt from onDestroy ends this sleep early; the loop then
                            // sees threadDisable is true and exits.
                            Thread.sleep(checkServiceSleepTime * 1000);
                        } catch (InterruptedException e) {
                            //睡醒嚕
                        }
                    }
                }
            });
            pollingThread.start();
        }

        // Returns the base Service result, so restart behaviour after the process is killed is the
        // default one.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs only when the register_default_server resource equals one of the two listed hosts, and
     * schedules an exact alarm at the next 4-hour boundary. For example, hour 9 gives 12:00 today,
     * hour 4 gives 8:00, and hour 21 gives 0:00 tomorrow.
     */
    private void setAppAlarmTime() {
        if(getString(R.string.register_default_server).equals("server-a.example")
                || getString(R.string.register_default_server).equals("server-b.example") ){
            int app_alarm_time = 0;
            Calendar calendar1 = Calendar.getInstance();
            int hour = calendar1.get(Calendar.HOUR_OF_DAY);
            if (hour < 4){
                app_alarm_time = 4;
            }else if(hour >= 4 && hour < 8){
                app_alarm_time = 8;
            }else if(hour >= 8 && hour < 12){
                app_alarm_time = 12;
            }else if(hour >= 12 && hour < 16){
                app_alarm_time = 16;
            }else if(hour >= 16 && hour < 20){
                app_alarm_time = 20;
            }else if(hour >= 20 && hour < 24){
                app_alarm_time = 0;
            }

            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, app_alarm_time);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // midnight slot belongs to the next day
            if (app_alarm_time == 0) {
                // Hours 20 to 23 map to 0, and setting HOUR_OF_DAY to 0 would point at today's
                // past midnight, so the day is moved forward by one.
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }

            //設定定時器
            AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
            intent.putExtra("AppAlarm",true);
            // A fixed request code with FLAG_UPDATE_CURRENT makes each call replace the same
            // pending alarm instead of adding another.
            int reqCode = 1017034;
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), reqCode ,intent ,PendingIntent.FLAG_UPDATE_CURRENT);
            Log.d("set app Alarm time",calendar.getTime().toString());
            // From M the alarm also fires in Doze; below KITKAT no alarm is set at all.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP ,calendar.getTimeInMillis() ,pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarm.setExact(AlarmManager.RTC_WAKEUP ,calendar.getTimeInMillis() ,pendingIntent);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //取得儲存權限
        if (Utils.writePermission(getPackageManager() ,this.getPackageName())) {
            tkCrashHandler = TKCrashHandler.instance();
            tkCrashHandler.init(getApplicationContext());
        }
        loadAlarmClock();
        // Called early so startForeground runs soon after a startForegroundService call on O and
        // later.
        startNotification();

        //註冊切換使用者廣播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_USER_FOREGROUND);
        intentFilter.addAction(Intent.ACTION_USER_BACKGROUND);
        registerReceiver(switchUserReceiver, intentFilter);

        //註冊螢幕恢復廣播
        IntentFilter screenOnFilter = new IntentFilter();
        screenOnFilter.addAction(Intent.ACTION_SCREEN_ON);
        // High priority so this receiver is placed ahead of lower-priority receivers for
        // ACTION_SCREEN_ON.
        screenOnFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        registerReceiver(screenON, screenOnFilter);
    }

    /**
     * Builds the ongoing notification that keeps the service in the foreground; tapping it opens
     * MainActivity through a TaskStackBuilder back stack.
     */
    private void startNotification() {
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(
                        Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(getApplicationContext()
                , MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent pendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        // On O and later a notification shows only on an existing channel, so the "thinking"
        // channel is created first; repeated creation with the same id is allowed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String CHANNEL_ID = "thinking";
            String CHANNEL_NAME = "thinking Notification";

            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(notificationChannel);
        }
        Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext())
                .setTicker(getString(R.string.lockcamera_service))
                .setContentTitle(getString(R.string.lockcamera_service))
                .setContentText(getString(R.string.camrea_control))
                .setSmallIcon(R.drawable.camera_white)
                .setContentIntent(pendingIntent)
                ;
        // Must match the channel id created above, or the notification is not shown on O and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //套用NOTIFICATION CHANNEL
            notificationBuilder.setChannelId("thinking");

        }
        /**
         *
         * 注意id不可為０
         *
         * */
        startForeground(1, notificationBuilder.build());
    }

    /**
     * The adapter gets an empty list and is dropped after loadShared, so only the side effects of
     * loadShared matter here.
     */
    private void loadAlarmClock() {
        ArrayList<String> arrayAlarm = new ArrayList<>();
        AlarmAdapter alarmAdapter = new AlarmAdapter(arrayAlarm, getApplicationContext());
        alarmAdapter.loadShared();
    }

    /**
     * No binding is offered; the service is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * False when there is no active network or it is not connected; callers skip server calls or
     * store work for later.
     */
    private boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        // The flag is set before the interrupt, so the loop woken from sleep sees it and exits
        // instead of looping again.
        threadDisable = true;
        if (pollingThread != null)
            pollingThread.interrupt();
        stopForeground(true);
        super.onDestroy();
        Log.v(" CountService ", " on destroy ");
        // The try is needed because checkStatus also calls onDestroy, and unregistering a receiver
        // that is no longer registered throws IllegalArgumentException.
        try{
            unregisterReceiver(switchUserReceiver);
            unregisterReceiver(screenON);
        }catch(Exception e){
            Log.i("Unregister","error");
        }
    }

    /**
     * Missing string keys become null, except mdmType, which defaults to "". A missing
     * PollingInterval gives 5 minutes, so checkServiceSleepTime is 300.
     */
    public void loadData(SharedPreferences DataSharedPreferences) {
        server = DataSharedPreferences.getString("server", null);
        port = DataSharedPreferences.getString("port", null);
        enrollID = DataSharedPreferences.getString("enrollID", null);
        enroll = DataSharedPreferences.getString("enroll", null);
        username = DataSharedPreferences.getString("username", null);
        int interval = DataSharedPreferences.getInt("PollingInterval", 5);
        checkServiceSleepTime = interval * 60;
        mdmType = DataSharedPreferences.getString("mdmType", "");
    }

    /**
     * Sends one status request on a new thread and parses the reply. It stores optional fields in
     * preferences and geofence entries as indexed keys, sends local broadcasts, and applies
     * RESTRICT, DERESTRICT or UNENROLLED. A null reply is only logged.
     */
    public void checkStatus() {

        Thread threadCheckDevice = new Thread() {
            public void run() {
                try {
                    if (tkConnection == null) {
                        tkConnection = new TkConnection();
                    }
                    String checkData;
                    checkData = tkConnection.CheckDeviceEnrollStatus_v0(enrollID,false);
                    if (checkData != null) {
                        Log.d("HTTP_OK Message", "sand to server check");
                        JSONObject resObject = new JSONObject(checkData);
                        // actionStatus comes as a JSON string, so it is parsed a second time to
                        // read "action".
                        JSONObject checkAction = new JSONObject(resObject.getString("actionStatus"));
                        action = checkAction.getString("action");

                        // Each optional key is stored only when present; an absent key leaves the
                        // earlier field and preference value in place.
                        if(resObject.has("enrollStatus")){
                            enrollStatus = resObject.getString("enrollStatus");
                            DataSharedPreferences.edit().putString("enrollStatus",enrollStatus).commit();
                        }

                        if(resObject.has("isGPSLocation")){
                            isGPSLocation = resObject.getString("isGPSLocation");
                            DataSharedPreferences.edit().putString("isGPSLocation",isGPSLocation).commit();
                        }

                        if(resObject.has("ApplicationApprovedStatus")){
                            applicationApprovedStatus = resObject.getString("ApplicationApprovedStatus");
                            DataSharedPreferences.edit().putString("applicationApprovedStatus",applicationApprovedStatus).commit();
                        }
                        if(resObject.has("deviceLogEnable")){
                            boolean isDeviceLogEnable = resObject.getBoolean("deviceLogEnable");
                            DataSharedPreferences.edit().putBoolean("deviceLogEnable",isDeviceLogEnable).commit();
                        }
                        if(resObject.has("isHomeIsolationRequired")){
                            boolean isHomeIsolationRequired = resObject.getBoolean("isHomeIsolationRequired");
                            DataSharedPreferences.edit().putBoolean("isHomeIsolationRequired",isHomeIsolationRequired).commit();

                        }
                        // Stays 0 when no geofence key is sent, so "locationnumber" is then
                        // written as "0".
                        int len = 0;
                        if(resObject.has("geofenceLocation")){
                            geoFenceLocation = resObject.getString("geofenceLocation");
                            resultLocation = new JSONArray(geoFenceLocation);
                            len = resultLocation.length();
                        }


                        Log.d("enrollStatus in Service", enrollStatus);
                        Log.d("action in Service", action);
                        // Concatenating with "" keeps the log message non-null when these fields
                        // were never set.
                        Log.d("isGPSLocation", "" + isGPSLocation);
                        Log.d("applicationApproved", "" + applicationApprovedStatus);


                        // Readers should bound indices by "locationnumber": two entries write
                        // longitude0, latitude0, radius0, longitude1, latitude1 and radius1, and
                        // keys with higher indices from earlier replies stay stored.
                        DataSharedPreferences.edit().putString("locationnumber", String.valueOf(len)).commit();
                        for (int i = 0; i < len; i++) {
                            // The try is inside the loop, so one bad entry is skipped and the rest
                            // are still stored.
                            try {
                                JSONObject Location = resultLocation.getJSONObject(i);

                                String longitude = Location.getString("longitude");
                                DataSharedPreferences.edit().putString("longitude" + i, longitude).commit();
                                Log.d("longitude", longitude);
                                String latitude = Location.getString("latitude");
                                DataSharedPreferences.edit().putString("latitude" + i, latitude).commit();
                                Log.d("latitude", latitude);
                                String radius = Location.getString("radius");
                                DataSharedPreferences.edit().putString("radius" + i, radius).commit();
                                Log.d("radius", radius);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        LOCKMODE = true;
                        Intent intentApp = new Intent();
                        //有註冊
                        if ("ENROLLED".equals(enrollStatus)) {
                            intentApp.putExtra("applicationApprovedStatus", applicationApprovedStatus);
                            intentApp.setAction("android.intent.action.test");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentApp);
                        }

                        // The action match ignores case; action is then set to "used", so later
                        // checks in this pass do not match it again.
                        if ("ENROLLED".equals(enrollStatus) && action.equalsIgnoreCase("RESTRICT")) {
                            action = "used";
                            Intent intent = new Intent();
                            ComponentName componentName = new ComponentName(
                                    getApplicationContext()
                                    , deviceAdminReceiver.class);
                            devicePolicyManager = (DevicePolicyManager)
                                    getSystemService(Context.DEVICE_POLICY_SERVICE);

                            // "knox" uses the Knox restriction policy; any other value, including
                            // the "thinking" default, uses device admin, and only when
                            // Utils.isControlCamera() is true.
                            String controlType = DataSharedPreferences.getString("cameraControl","thinking");
                            if(controlType.equals("knox")){
                                samsungControlCamera(true);
                            }else{
                                //通用型關閉相機
                                if (Utils.isControlCamera()) {
                                    devicePolicyManager.setCameraDisabled(componentName, true);
                                }
                            }
                            intent.putExtra("mode", LOCKMODE);
                            REQUEST = true;
                            // The extra key is spelled "rquest", and receivers must read that same
                            // key.
                            intent.putExtra("rquest", REQUEST);
                            intent.setAction("android.intent.action.test");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                            Log.d("發送Broadcast in Service", "" + REQUEST);
                            // "lock" is what switchUserReceiver checks before reporting a user
                            // switch.
                            DataSharedPreferences.edit().putBoolean("lock", true).commit();
                        } else if ("ENROLLED".equals(enrollStatus) && action.equalsIgnoreCase("DERESTRICT")) {
                            action = "used";
                            Intent intent = new Intent();
                            ComponentName componentName = new ComponentName(
                                    getApplicationContext()
                                    , deviceAdminReceiver.class);
                            devicePolicyManager = (DevicePolicyManager)
                                    getSystemService(Context.DEVICE_POLICY_SERVICE);
                            String controlType = DataSharedPreferences.getString("cameraControl","thinking");
                            if(controlType.equals("knox")){
                                samsungControlCamera(false);
                            }else {
                                if (Utils.isControlCamera()) {
                                    devicePolicyManager.setCameraDisabled(componentName, false);
                                }
                            }
                            intent.putExtra("mode", LOCKMODE);
                            REQUEST = false;
                            intent.putExtra("rquest", REQUEST);
                            intent.setAction("android.intent.action.test");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                            Log.d("發送Broadcast in Service", "" + REQUEST);
                            DataSharedPreferences.edit().putBoolean("lock", false).commit();
                        } else if ("UNENROLLED".equals(enrollStatus)) {
                            devicePolicyManager.setCameraDisabled(componentName, false);
                            Intent enrollintent = new Intent();
                            enrollintent.putExtra("enrollstatus", true);
                            enrollintent.setAction("android.intent.action.test");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(enrollintent);
                            DataSharedPreferences.edit().putBoolean("lock", false).commit();
                            // Sets threadDisable and wakes the polling loop, so it ends. It
                            // also unregisters both receivers.
                            onDestroy();
                        }
                    } else {
                        Log.d("HTTP_Fail Message", "");
                    }
                } catch (Exception e) {
                    // Any failure, such as a reply without "actionStatus", ends this pass without
                    // applying anything.
                    e.printStackTrace();
                }
            }
        };
        threadCheckDevice.start();

    }

    /**
     * Fetches queued commands on a new thread and runs them in order: "LOCK" locks the screen now,
     * "WIPE" factory-resets with the reset-protection flag, and any other entry is ignored. It is
     * called only in DPC mode.
     */
    private void checkLockAndWipe(){
        Thread threadLock = new Thread(){
            public void run(){
                if(tkConnection == null){
                    tkConnection = new TkConnection();
                }
                try {
                    String resultData = tkConnection.queueCommand();
                    JSONObject resultObject = Utils.parseJsonObject(resultData);
                    devicePolicyManager = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
                    String result = resultObject.getString("result");
                    // Any result other than RESULT_OK leaves the queue unread.
                    if("RESULT_OK".equals(result)){
                        //RESULT OK做事情
                        String queue = resultObject.getString("queue");
                        JSONArray queueArray = new JSONArray(queue);
                        for(int i = 0 ;i < queueArray.length();i ++){
                            String resultContent = queueArray.get(i).toString();
                            Log.d("resultContent",resultContent);
                            switch (resultContent){
                                case "LOCK":
                                    devicePolicyManager.lockNow();
                                    break;
                                case "WIPE":
                                    devicePolicyManager.wipeData(DevicePolicyManager.WIPE_RESET_PROTECTION_DATA);
                                    break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        threadLock.start();
    }

    /**
     * Compares the server's versionCode with the installed one; when the server number is higher,
     * for example 12 against 11, it posts an "update" notification.
     */
    public void checkUpdate(Context context) {
        Thread checkUpdate = new Thread() {
            public void run() {
                try {
                    TkConnection tkConnection = new TkConnection();
                    String url = "/Core/app/check_update.jsp";
                    String response = tkConnection.get(
                            url);
                    JSONObject responseObject = Utils.parseJsonObject(response);
                    int latestApkVersionCode = responseObject.getInt("versionCode");
                    int versionCode = Utils.getAppVersionCode();
                    if (latestApkVersionCode > versionCode) {
                        //Set notification...
                        alarmNotification("update", "發現App有新版本", context);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        checkUpdate.start();
    }

    /**
     * Resends a user switch that was stored while offline, on a new thread. The flag is cleared
     * right after the thread starts, so each stored switch is sent once.
     */
    private void checkIsSwitchUser (){
        boolean isHasCallSwitchUser = DataSharedPreferences.getBoolean("hasSwitchUser",false);
        if(isHasCallSwitchUser){
            String enroll_id = DataSharedPreferences.getString("enrollID", null);
            if(tkConnection == null){
                tkConnection = new TkConnection();
            }

            Thread threadClock = new Thread() {
                public void run() {
                    try {
                        tkConnection.sandUserEvent(enroll_id,1);
                        Log.d("SwitchUser","true");
                    } catch (TkException e) {
                        e.printStackTrace();
                    }
                }
            };
            threadClock.start();

            DataSharedPreferences.edit().putBoolean("hasSwitchUser",false).commit();
        }
    }

    /**
     * Only logs; the service keeps running after the task is swiped away.
     */
    public void onTaskRemoved(Intent remove) {
        Log.d("onTaskRemoved:","remove");
        super.onTaskRemoved(remove);
    }


    /**
     * Sends the restrict request on a new thread with the enrollID from the given context's
     * preferences. On success it posts a "clock" notification and disables the camera locally. On
     * TkException it posts the no-network notice and leaves the camera as it is.
     */
    public void autoAlarmLock(Context context) {
        SharedPreferences DataSharedPreferences = context.getSharedPreferences("data", context.MODE_PRIVATE);
        String enroll_id = DataSharedPreferences.getString("enrollID", null);
        TkConnection tkConnection = new TkConnection();
        Thread threadClock = new Thread() {
            public void run() {
                try {
                    String result = tkConnection.restrict_v0(enroll_id);
                    Log.d("Clock ATO Camera", result);
                    alarmNotification("clock", "上班時間到了，已自動關閉相機", context);
                    goToAutoLock(context);
                } catch (TkException e) {
                    alarmNotification("clock", "無連線網路，無法自動關閉相機", context);
                }
            }
        };
        threadClock.start();

    }


    /**
     * 執行自動鎖相機功能
     */
    public void goToAutoLock(Context context) {
        //動作
        ComponentName componentName = new ComponentName(
                context
                , deviceAdminReceiver.class);
        // Always uses device admin, whatever "cameraControl" holds; DevicePolicyManager throws
        // SecurityException when the admin is not active.
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        devicePolicyManager.setCameraDisabled(componentName, true);
        Log.d("鬧鐘自動鎖相機", "啟動");
    }

    /**
     * 發布通知.
     */
    public void alarmNotification(String action, String message, Context context) {

        // An action other than "clock" or "update" leaves the channel id, name and ticker empty.
        String CHANNEL_ID = "";
        String CHANNEL_NAME = "";
        String CHANNEL_DESCRIPTION = "";
        String TICKER = "";
        switch (action) {
            case "clock":
                CHANNEL_ID = "clock_alarm";
                CHANNEL_NAME = "Clock Alarm Notification";
                CHANNEL_DESCRIPTION = "定時鬧鐘提醒";
                TICKER = "關閉相機提醒";
                break;
            case "update":
                CHANNEL_ID = "update_alarm";
                CHANNEL_NAME = "Update Alarm Notification";
                CHANNEL_DESCRIPTION = "App更新提醒";
                TICKER = "App更新提醒";
                break;
            default:
                break;
        }


        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(
                        Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, MainActivity.class);
        // Tapping opens MainActivity; request code 10000 with flags 0 reuses a matching existing
        // PendingIntent.
        PendingIntent pIntent = PendingIntent.getActivity(context, 10000, intent, 0);


        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(CHANNEL_DESCRIPTION);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Notification.Builder notificationBuilder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.camera_white)
                .setTicker(TICKER)
                .setContentTitle(TICKER)
                .setContentText(message)
                .setContentIntent(pIntent)
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(CHANNEL_ID);
        }
        // A fixed id of 0 means each new alarm notification replaces the previous one, and
        // auto-cancel removes it on tap.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Builds a new task on each call and starts it with execute, so calls from the screen-on
     * receiver and the polling loop each get their own task.
     */
    private void loadAndroidEnterprisePolicy(){
        AndroidEnterprisePolicyTask tkAndroidEnterprisePolicyTask = new AndroidEnterprisePolicyTask(getApplicationContext());
        tkAndroidEnterprisePolicyTask.execute();
    }

    /**
     * Knox's boolean is the reverse of isControl: true sets the camera state to false, which turns
     * the camera off, and false turns it back on.
     */
    private void samsungControlCamera(boolean isControl){
        //Init Knox Enterprise Device Manager
        EnterpriseDeviceManager mEDM = EnterpriseDeviceManager.getInstance(getApplicationContext());
        //Restriction Policy Objects
        RestrictionPolicy mRestriction = mEDM.getRestrictionPolicy();

        if(isControl){
            //true need close camera
            mRestriction.setCameraState(false);
        }else{
            //false need open camera
            mRestriction.setCameraState(true);
        }
    }

}
