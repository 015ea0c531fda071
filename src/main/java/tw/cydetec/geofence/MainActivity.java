/*
 * Runs the main screen of a device-management client that locks or unlocks the device camera on
 * request, and refuses to unlock while the last location fix lies inside a server-defined
 * geofence. On create and resume it loads enrollment settings, first from legacy files and then
 * from SharedPreferences, which win. It also checks device-admin and device-owner state and
 * refreshes policy, approval status and geofences from the server on worker threads. A button
 * click goes through do_camera_button_click to RESTRICT or DERESTRICT; their server replies post
 * message 1 (lock) or 2 (unlock) to restrictHandler, which applies the camera policy on the main
 * thread and stores the "lock" flag. Location fixes from LocationManager, fused location or the
 * passive provider reach getMyLocation, which sets the automode and isGPSService flags that the
 * unlock path reads, while one-second timers bound each search.
 */
package tw.cydetec.geofence;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.PermissionChecker;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.samsung.android.knox.EnterpriseDeviceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.cydetec.geofence.more_features.MessagesActivity;
import tw.cydetec.geofence.util.ActivityParam;
import tw.cydetec.geofence.util.ConcurrentAsyncTask;
import tw.cydetec.geofence.util.Utils;

/**
 * Serves as its own GoogleApiClient callback. onConnected starts the fused-location search and its
 * 15-tick timeout, and onConnectionFailed switches straight to the passive-provider fallback.
 */
public class MainActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener {
	//Form : Component
	public static final String KEY = "data";
	private ProgressBar progressBar;
	TextView texttimer;
	TextView textusername;
	ImageView imagecamerastasus;
	ImageView customerLogo;
	TextView version;
	//Object
	GoogleApiClient mGoogleApiClient;
	private LocationManager mLocationManager;
	DevicePolicyManager devicePolicyManager;
	ComponentName componentName;
	Location mGoogleApiLocation;
	Location CNlocation;
	private TkConnection ic;
	SharedPreferences sharedPreferences;
	TextView textviewappeoved;
	BottomNavigationView bottom_bars;
	TKCrashHandler tkCrashHandler;
	private CameraManager cameraManager=null;
	/**
	 * Set by LocationChange when a fix comes from a mock provider and fake-GPS checking is
	 * enabled. While true, do_camera_button_click only shows a warning and sends nothing to the
	 * server.
	 */
	private boolean mock;
	/**
	 * Starts at 1 and is decremented on the first mock fix. LocationChange acts only while it
	 * equals 1, so after one mock fix every later fix is ignored for the life of this activity and
	 * mock stays true.
	 */
	private int lockMock = 1;
	//control value
	String enroll="UNENROLLED";
	String server = "", port = "";
	//device 或是他的主人
	String nullid = "null", cardid = "", username="";
	//Location
	String stringLatitude = "0";
	String stringLongitude = "0";
	String applicationApprovedStatus = "1";
	String locationnumber = "";
	String userDisplayname = "";
	String token = "";
	//requset parameter
	boolean enrollstatus=false, automode=true;
	String distan, enrollID;
	/**
	 * Copy of the persisted "lock" preference, read in onResume to pick the Lock or UnLock status
	 * and icon.
	 */
	boolean islock;
	//requset parameter - Timer
	private boolean isGPSService=false;
	//The number of GPS that can't search
	int GPSNotFoundCountTime=0;
	private GPSCountTask mTimerTask;
	/**
	 * Timer for the current location-search stage. A new one is created for the fused search in
	 * onConnected and for the passive fallback in usePASSIVE_PROVIDER; GPSCountTask and GpsCnTask
	 * cancel it when a fix arrives or after more than 15 ticks.
	 */
	Timer GPSlocationNotFoundCount;
	private GpsCnTask gpsCnTask;
	/**
	 * The string "true" turns on the geofence check; "false" or null skips it. It is filled from
	 * legacy files, from preferences, or from the server responses in updateData and
	 * getGeofenceLocation.
	 */
	String isGPSLocation;
	/**
	 * Static, so other classes can read it. It is reloaded from preferences only when the
	 * default-server string resource is non-empty, and getActivityParam sets it to true after a
	 * successful policy request under the same condition.
	 */
	public static boolean customIsNewServer = false;
	//tag use for log
	private static final String TAG = "MainActivity";
	//request Code
	private static final int REQUEST_PROVISION_MANAGED_DEVICE = 1;
	private static final int REQUEST_PERMISSION_LOCATION = 0xFF;
	/************************************************************************************************/
	//restrict function
	private boolean checkFakeGPS;
	boolean REQUEST = false, LOCKMODE = false;
	boolean lockDialog = false;
	/**
	 * Result of ActivityParam.saveParamToSpf. Index 0 reports whether the parameters were saved
	 * and triggers a redraw of the layout; index 1 triggers the root warning dialog.
	 */
	private boolean[] outputParam = {false, false};
	boolean blacklistRequired = false;
	JSONArray blacklist;
	Handler mBackgroundHandler;
	HandlerThread mBackgroundThread;
	/**
	 * Last fix coordinates, written by getMyLocation. Static, so they outlive this instance and
	 * can be read without a reference to it.
	 */
	public static double nowlatitude;
	public static double nowlongitude;
	/**
	 * Time of the last fix, formatted as "HH:mm:ss", e.g. "14:03:27".
	 */
	public static String locationTime="";
	//mdm
	String mdmType="";
	/**
	 * Identity sent with restrictOtherMDM and deRestrictOtherMDM when mdmType is one of the two
	 * other-MDM values. It is reloaded from the "userId" preference in loadData and onResume.
	 */
	String userId="";
	/**
	 * Camera id passed to openCamera as the string "0".
	 */
	private int mCameraId=0;
	/**
	 * Counts CheckCameraStatus ticks. It is reset to 0 after 50 ticks and when an "restrict"
	 * "false" event arrives, so the next unlock poll gets its full run.
	 */
	int 	checkTime=0;
	//state word
	Status status  = Status.UnLock;
	/**
	 * openCNLocation is true while the passive-provider fallback is active, so onResume registers
	 * CNListener again; getMyLocation clears it. hasFromOnCreate lets the first onResume skip a
	 * server refresh that onCreate already started.
	 */
	boolean openCNLocation=false,hasFromOnCreate=false,isControlCamera=false;
	CheckCameraStatus checkCameraStatus;
	Timer checkCameraTimer;
	TimeThread showtime;
	/**
	 * Read from the "cameraControl" preference, with "thinking" as the default. The value "knox"
	 * routes camera changes through samsungControlCamera instead of setCameraDisabled.
	 */
	String controlCamera;


	/**
	 * Only Lock and UnLock are assigned in this class. do_camera_button_click handles UnlockToLock
	 * like UnLock and LockToUnLock like Lock, so those two states fall through to the same
	 * branches.
	 */
	public enum Status {
		Lock, UnLock, LockToUnLock, UnlockToLock
	}

	/**
	 * Order matters here. initialSystem creates sharedPreferences, ic and the managers before
	 * anything reads them. Settings are loaded, the device is provisioned and the views are bound.
	 * Then, per MDM mode, location updates start and the saved lock state is replayed through
	 * restrictHandler.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The crash handler is installed only when Utils.writePermission reports true for this
		// package.
		if (Utils.writePermission(getPackageManager(), getPackageName())) {
			tkCrashHandler = TKCrashHandler.instance();
			tkCrashHandler.init(getApplicationContext());
		}

		Log.d(TAG, "onCreate");

		isGPSService = false;
		// Tells the next onResume to skip updateData and getActivityParam, because onCreate has
		// just started a fetch of its own.
		hasFromOnCreate = true;
		setContentView(R.layout.activity_main);

		initialSystem();
		//stop CheckService
		stopService(new Intent(this, CheckService.class));

		// start CheckService again when enrolled
		if (!BootUpService.isServiceRunning(this, CheckService.class.getName())) {
			Log.d("Service Status", "CheckService start");
			// Reached only when CheckService is not running, which after the stopService call
			// above is the usual case. It is restarted only for an enrolled device, and on O and
			// later as a foreground service.
			if (sharedPreferences.getString("enroll", "UNENROLLED").equals("ENROLLED")) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					startForegroundService(new Intent(this, CheckService.class));
				} else {
					startService(new Intent(this, CheckService.class));
				}
			}
		}

		// Reads the legacy files into the fields. migrate copies them into preferences only when
		// the server file exists. loadData(sharedPreferences) then overwrites every field from
		// preferences, so preferences hold the values that count from here on.
		loadData();
		migrate(sharedPreferences);
		loadData(sharedPreferences);
		//啟動DO的備份功能
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// Only a device-owner app may enable the backup service, and the call exists from O
			// onwards; both checks guard it.
			if (devicePolicyManager.isDeviceOwnerApp(getPackageName())) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					devicePolicyManager.setBackupServiceEnabled(deviceAdminReceiver.getComponentName(getApplicationContext()), true);
				}
			}
		}
		//Provision All Device
		provisionDevice();

		// The policy fetch needs both enrollment and a live network. On success its onPostExecute
		// inflates the layout again and rebinds the views.
		if(enroll.equalsIgnoreCase("ENROLLED") && isConnected()) {
			/*Load Activity Param, Work Flow = 1.save param, 2.set contentView*/
			new getActivityParam().execute();
		}
		// Binds the views. It must run before the click listener below and before restrictHandler
		// handles the queued lock messages, because those touch imagecamerastasus and the text
		// views.
		initial();
		//Long press on the logo opens TestActivity
		openLogList();

		//Request location permissions
		if (enroll.equalsIgnoreCase("ENROLLED")) {
			isStoragePermissionGranted();
		}
		// In the two other-MDM modes the server applies the restriction, so camera control is
		// assumed and no device-admin check is made. Location updates run every 2000 ms with no
		// minimum distance.
		if(mdmType.equals("AirWatch") || mdmType.equals("MobileIron")){
			isControlCamera = true;
			if(isConnected()) {
				ConcurrentAsyncTask.execute(new AndroidPolicyTask());
			}
			// requestLocationUpdates throws SecurityException without a location permission. That
			// only skips the updates; it is logged and onCreate goes on.
			try {
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,2000,0, LocationChange);
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,2000,0, LocationChange);
			} catch (SecurityException ex) {
				Log.d("mLocationManager", "ex:" + ex);
			}
			//Restrict status to image
			if(sharedPreferences.getBoolean("lock", false)){
				// The message is queued on the main looper and handled after onCreate returns.
				// Message 1 shows the lock state and message 2 the unlock state, matching the
				// persisted "lock" flag.
				Message m_Message = new Message();
				m_Message.what = 1;
				restrictHandler.sendMessage(m_Message);
			} else {
				Message m_Message = new Message();
				m_Message.what =2;
				restrictHandler.sendMessage(m_Message);
			}
		}

		// The device-policy path needs an active device admin and an enrolled device; otherwise no
		// policy fetch, location updates or lock replay happen here.
		if (!mdmType.equals("AirWatch") && !mdmType.equals("MobileIron")) {
			if (devicePolicyManager.isAdminActive(componentName) && enroll.equalsIgnoreCase("ENROLLED")) {
				if (controlCamera.equals("knox")) {
					isControlCamera = true;
				} else {
					isControlCamera = Utils.isControlCamera();
				}

				if (isConnected()) {
					ConcurrentAsyncTask.execute(new AndroidPolicyTask());
				}

				//***** HomeIsolation *****//
				if (2 == sharedPreferences.getInt("isDPCProcess", 0)) {
					// An isDPCProcess value of 2 gates home isolation here and
					// AndroidEnterprisePolicyTask in onResume.
					boolean isHomeIsolationRequired = sharedPreferences.getBoolean("isHomeIsolationRequired", false);
					if (isHomeIsolationRequired) {
						Intent hiactivity = new Intent(getApplicationContext(), HomeIsolationActivity.class);
						startActivity(hiactivity);
					}
				}

				// Same 2000 ms location updates as the other-MDM branch. onResume registers the
				// same listener again with a 10000 ms interval.
				try {
					mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000,0, LocationChange);
					mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,2000,0, LocationChange);
				} catch (SecurityException ex) {
					Log.d("mLocationManager", "ex:" + ex);
				}

				// The saved lock state is replayed only when the camera can be controlled;
				// otherwise the icon keeps its layout default.
				if (isControlCamera) {
					if (sharedPreferences.getBoolean("lock", false)) {
						Message m_Message = new Message();
						m_Message.what = 1;
						restrictHandler.sendMessage(m_Message);
					} else {
						Message m_Message = new Message();
						m_Message.what = 2;
						restrictHandler.sendMessage(m_Message);
					}
				}
			}
		}

		// Without camera control a click only shows cameraFailDialog. getActivityParam sets the
		// same listener again after it inflates the layout anew.
		imagecamerastasus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isControlCamera) {
					do_camera_button_click();
				} else {
					cameraFailDialog();
				}
			}
		});

		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.test");
		// Local broadcasts with this action carry server-pushed state into onReceiverCallback. The
		// receiver is unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(newReceiver, filter);
		// Overwrites server, cardid and distan from preferences. Absent keys yield null, so server
		// can become null here even though loadData set it.
		readData(sharedPreferences);

		//顯示系統時間
		showtime = new TimeThread();
		// The clock thread posts the time to texttimer once a second until onDestroy interrupts
		// it.
		showtime.start();
	}

	/**
	 * Creates the shared objects every later step uses. Setting lockDialog to true makes the first
	 * onReceiverCallback run checkMacPassword once.
	 */
	private void initialSystem() {
		// One-shot flag that onReceiverCallback clears after its first run.
		lockDialog = true;
		devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		componentName = new ComponentName(getApplicationContext(), deviceAdminReceiver.class);
		mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		ic = new TkConnection();
		sharedPreferences = this.getSharedPreferences(KEY,this.MODE_PRIVATE);

		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();

		// Registers the @Subscribe method event; onDestroy unregisters it.
		EventBus.getDefault().register(this);

		// cameraManager stays null below LOLLIPOP, and getCameraStatus applies the same version
		// check before using it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
		}
	}

	/************************************************************************************************/

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void event(MyEvent event) {
		// Runs on the main thread. A "newMessage" event offers to open MessagesActivity. A
		// "restrict" event replays lock (1) or unlock (2) through restrictHandler and ends the
		// camera background thread.
		if (event.getMessage().equals("newMessage") && event.getResult().equals("true")) {
			AlertDialog.Builder message_twdialog = new AlertDialog.Builder(this);
			message_twdialog.setTitle(R.string.notification);
			message_twdialog.setMessage(R.string.dialog_message);
			message_twdialog.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
					startActivity(new Intent(MainActivity.this, MessagesActivity.class));
				}
			});
			message_twdialog.show();
		}

		// "true" marks the lock as confirmed, so the camera thread started by RESTRICT is no
		// longer needed.
		if (event.getMessage().equals("restrict") && event.getResult().equals("true")) {
			Message m_Message = new Message();
			m_Message.what = 1;
			restrictHandler.sendMessage(m_Message);
			stopBackgroundThread();
		} else if (event.getMessage().equals("restrict") && event.getResult().equals("false")) {
			Message m_Message = new Message();
			m_Message.what = 2;
			restrictHandler.sendMessage(m_Message);
			// Stops the one-second camera polling that DERESTRICT started in the other-MDM modes.
			checkCameraTimer.cancel();
			checkCameraStatus = null;
			checkTime=0;
			stopBackgroundThread();
		}
	}

	/**
	 * Shown when getActivityParam reports a root condition. The only button wipes all preferences
	 * and reopens Register, and the dialog cannot be cancelled.
	 */
	private void rootControl(){
		AlertDialog.Builder root_dialog = new AlertDialog.Builder(this);
		root_dialog.setTitle(getString(R.string.warning_alert));
		root_dialog.setMessage(getString(R.string.root_msg_in_MainActivity));
		root_dialog.setNegativeButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				//重新enroll
				sharedPreferences.edit().clear().commit();
				// commit() above writes synchronously, so Register starts with empty preferences.
				Intent intent = new Intent(MainActivity.this, Register.class);
				startActivity(intent);
			}
		});
		root_dialog.setCancelable(false);
		root_dialog.show();
	}

	/**
	 * Binds the views and styles the page. It runs from onCreate and again after getActivityParam
	 * inflates the layout anew, so it must not assume earlier view references are still valid.
	 */
	private void initial() {
		progressBar= findViewById(R.id.loadingprogressBar);
		texttimer = findViewById(R.id.textviewfortimer);
		version = findViewById(R.id.textVersion);
		textusername = findViewById(R.id.textviewforusername);
		imagecamerastasus = findViewById(R.id.imagecamera);
		customerLogo = findViewById(R.id.customlogo);
		textviewappeoved = findViewById(R.id.textviewappeoved);

		// Only "1" and "0" change the text; null or any other value leaves the layout default in
		// place.
		if(applicationApprovedStatus != null && applicationApprovedStatus.equals("1")){
			textviewappeoved.setText(R.string.application_approved_status_yes);
		} else if (applicationApprovedStatus != null && applicationApprovedStatus.equals("0")){
			textviewappeoved.setText(R.string.application_approved_status_no);
		}
		//Device Owner mode, version display D
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// A device-owner install shows a "D" after the version, e.g. "Ver. 2.3D".
			if (devicePolicyManager.isDeviceOwnerApp(getApplication().getPackageName())) {
				version.setText("Ver. " + Utils.getAppVersionName() + "D");
			} else {
				version.setText("Ver. " + Utils.getAppVersionName());
			}
		} else {
			version.setText("Ver. " + Utils.getAppVersionName());
		}

		// The spinner is hidden until RESTRICT or DERESTRICT starts a request.
		progressBar.setVisibility(View.GONE);
		textusername.setText(userDisplayname);

		if(textusername != null) {
			TextViewCompat.setAutoSizeTextTypeWithDefaults(textusername, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
		}
		// auto to height text size
		autoToHeightTextSize(texttimer, textusername, textviewappeoved);

		// CustomStyle chooses which optional features show, from the lower-cased default-server
		// resource and the four feature flags stored by the policy fetch.
		bottom_bars = findViewById(R.id.bottom_bar);
		String server = getString(R.string.register_default_server).toLowerCase();
		CustomStyle.setMainActivityPage(getApplicationContext(),
				server,
				new View[]{customerLogo,textviewappeoved},
				getSupportActionBar(),
				sharedPreferences.getBoolean("accessLogEnable", false),
				sharedPreferences.getBoolean("notificationEnable", false),
				sharedPreferences.getBoolean("moreInfoEnable", false),
				sharedPreferences.getBoolean("dataEnable", false),
				sharedPreferences.getString("server", ""));
		//Setting Bottom Menu and Event
		CustomStyle.setBottomBarMenu(bottom_bars);
		bottom_bars.setOnNavigationItemSelectedListener(CustomStyle.setBottomBarListener(Thread.currentThread().getStackTrace()[2].getClassName()));

		// Read after the policy fetch has saved its flags. LocationChange uses it to decide
		// whether mock fixes count.
		checkFakeGPS = sharedPreferences.getBoolean("checkFakeGPSEnable", false);
	}

	/**
	 * Below M, permissions are granted at install, so it returns true. From M it returns true only
	 * when all listed permissions are held. Otherwise it fires a request with code 10 and returns
	 * false, and onRequestPermissionsResult only logs the answer, so callers check again on the
	 * next onResume.
	 */
	protected boolean isStoragePermissionGranted() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// The device-policy mode needs fine and coarse location. The other-MDM modes also need
			// CAMERA, because getCameraStatus opens the camera to read its state.
			if (!mdmType.equals("AirWatch") && !mdmType.equals("MobileIron")) {
				String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
				if (PermissionChecker.checkSelfPermission(this, permissions[0]) == PermissionChecker.PERMISSION_GRANTED
						&& PermissionChecker.checkSelfPermission(this, permissions[1]) == PermissionChecker.PERMISSION_GRANTED) {
					return true;
				} else {
					ActivityCompat.requestPermissions(this, permissions, 10);
					return false;
				}
			} else {
				String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA};
				if (PermissionChecker.checkSelfPermission(this, permissions[0]) == PermissionChecker.PERMISSION_GRANTED &&
						PermissionChecker.checkSelfPermission(this, permissions[1]) == PermissionChecker.PERMISSION_GRANTED &&
						PermissionChecker.checkSelfPermission(this, permissions[2]) == PermissionChecker.PERMISSION_GRANTED) {
					return true;
				} else {
					ActivityCompat.requestPermissions(this, permissions, 10);
					return false;
				}
			}
		}
		// Reached only below M.
		return true;
	}

	//GoogleApiClient
	@Override
	public void onConnected(@Nullable Bundle bundle) {
		//Set GPS search time out=15s
		GPSlocationNotFoundCount = new Timer();
		// Ticks every 1000 ms from the start. GPSCountTask gives up on the 16th tick, about 15 s
		// in. The timer starts before the permission check, so a missing permission still ends in
		// a timeout and the fallback.
		mTimerTask = new GPSCountTask();
		GPSlocationNotFoundCount.schedule(mTimerTask, 0, 1000);

		// With neither location permission granted, nothing is requested, and GPSCountTask times
		// out into the fallback.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED) {
			return;
		}
		// Seeds mGoogleApiLocation with the last known fix. When one exists, the first timer tick
		// can finish the search at once.
		mGoogleApiLocation=LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

		// A 1000 ms interval at balanced power. The listener only stores each fix, and
		// GPSCountTask hands it to getMyLocation on its next tick.
		LocationRequest locationRequest = LocationRequest.create()
				.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
				.setFastestInterval(1000)
				.setInterval(1000);
		try{
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED) {
				return;
			}
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, googleLocationListener);
		}catch(Exception e){
			Log.d("Error","Google LocationServices");
		}
	}


	/**
	 * When Play services cannot connect, the search moves straight to the passive provider.
	 */
	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		usePASSIVE_PROVIDER();
	}

	/**
	 * Moves legacy file-based settings into preferences once. It acts only when the server file
	 * exists, and DeleteFile then removes the server and enroll files, so later launches skip it.
	 * The other legacy files stay on disk.
	 */
	private void migrate(SharedPreferences sharedPreferences) {
		Log.d("fileIsExists()","" + fileIsExists());
		// loadData() and loadLocationNumber fill the fields that are then written under the
		// matching preference keys.
		if(fileIsExists() == true){
			Log.d("fileIsExists()","" + fileIsExists());
			//load
			loadData();
			loadLocationNumber();
			Log.d("server:", server);
			Log.d("port:", port);
			Log.d("enrollID:",enrollID );
			Log.d("enroll:", enroll);
			Log.d("username:", username);
			Log.d("isGPSLocation:", isGPSLocation);

			//save
			sharedPreferences.edit().putString("userdisplayname",userDisplayname).commit();
			// Each put is committed on its own and synchronously, so the keys are stored before
			// loadData(sharedPreferences) reads them back in onCreate.
			sharedPreferences.edit().putString("locationnumber",locationnumber).commit();
			sharedPreferences.edit().putString("server",server).commit();
			sharedPreferences.edit().putString("port",port).commit();
			sharedPreferences.edit().putString("enrollID",enrollID).commit();
			sharedPreferences.edit().putString("enroll",enroll).commit();
			sharedPreferences.edit().putString("username",username).commit();
			sharedPreferences.edit().putString("isGPSLocation",isGPSLocation).commit();

			//delete
			DeleteFile();
		}
	}
	/**
	 * Disables the button first so a second tap cannot start a parallel request. Each branch that
	 * does not reach the server enables it again; after RESTRICT or DERESTRICT it comes back
	 * through restrictHandler, EFDialogUse or connectErrorDialog.
	 */
	public void do_camera_button_click() {
		imagecamerastasus.setEnabled(false);
		// A mock fix seen earlier blocks both lock and unlock until the activity is created again.
		if (!mock) {
			if (isConnected()) {
				// Locking needs no location check: the spinner replaces the clock and user name,
				// and RESTRICT reports back through restrictHandler.
				if (status == Status.UnLock || status == Status.UnlockToLock) {
					// restrict
					texttimer.setVisibility(View.GONE);
					textusername.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
					RESTRICT();
				} else if (status == Status.Lock || status == Status.LockToUnLock) {
					Log.d("check", "isGPSLocation:" + isGPSLocation);
					Log.d("check", "isGPSService:" + isGPSService);

					// In device-policy mode a pending switch-user event is sent to the server
					// before unlocking.
					if (!mdmType.equals("AirWatch") && !mdmType.equals("MobileIron")) {
						hasSwitchUser();
					}
					// unlock is refused while location is off or the device is inside the geofence
					boolean isConnect = isOPen(MainActivity.this);
					if (!isConnect && "true".equals(isGPSLocation)) {
						Log.d("check", "啟用GPS地理偵測，未開啟手機定位服務");
						Toast.makeText(MainActivity.this, getString(R.string.enable_gps), Toast.LENGTH_SHORT).show();
						imagecamerastasus.setEnabled(true);
					} else if (automode && "true".equals(isGPSLocation)) {
						Log.d("check", "位於管制區域內");
						// Trace with geofences on: the first tap while automode is true shows this
						// warning and clears automode and isGPSService. The second tap starts a
						// fused search. When getMyLocation finds the fix outside every geofence it
						// sets isGPSService, and the third tap reaches the unlock dialog. If the
						// fix is inside, automode is set again.
						new AlertDialog.Builder(MainActivity.this)
								.setTitle(getString(R.string.warning_alert))
								.setMessage(getString(R.string.controll_area))
								.setPositiveButton(getString(R.string.yes), null).setCancelable(false).show();
						imagecamerastasus.setEnabled(true);
						// Clearing automode lets the next tap start a fresh location search
						// instead of repeating this warning.
						automode = false;
						isGPSService = false;
					} else if (!isGPSService && "true".equals(isGPSLocation)) {
						// connect() makes onConnected run, which starts the fix request and the
						// 15-tick timeout.
						Log.d("check", "計算GPS位置");
						//Setting GPS thread
						mGoogleApiClient.connect();
						Toast.makeText(MainActivity.this,getString(R.string.search_gps),Toast.LENGTH_SHORT).show();
						imagecamerastasus.setEnabled(true);
					} else {
						// Reached when geofencing is not "true" or when a search has just found
						// the device outside. isGPSService is cleared so the next unlock attempt
						// needs a new fix.
						isGPSService = false;
						DerestrictAlertDialog();
						imagecamerastasus.setEnabled(true);
					}
				}
			} else {
				imagecamerastasus.setEnabled(true);
				Log.d("check", "開啟網路連線");
				Toast.makeText(MainActivity.this, getString(R.string.enable_connection), Toast.LENGTH_SHORT).show();
			}

		} else {
			new AlertDialog.Builder(MainActivity.this)
					.setTitle(getString(R.string.warning_alert))
					.setMessage(getString(R.string.mock_location))
					.setPositiveButton(getString(R.string.yes), null).setCancelable(false).show();
			imagecamerastasus.setEnabled(true);
		}
	}

	/**
	 * Applies server-pushed state from the local broadcast. It stores approval status, location
	 * and distance strings, may unenroll the device, and when the mode flag is set applies the
	 * lock or unlock directly, as restrictHandler does.
	 */
	public void onReceiverCallback(Bundle extras){
		String applicationApprovedStatus = extras.getString("applicationApprovedStatus");
		// checkMacPassword runs only on the first callback after initialSystem.
		if(lockDialog) {
			checkMacPassword(applicationApprovedStatus);
			lockDialog =false;
		}

		sharedPreferences.edit().putString("ApprovedStatus",applicationApprovedStatus).commit();

		String s = extras.getString("user_id");
		try {
			// A user_id that is neither null nor the string "null" enables the camera button.
			if(s != null && !s.equals(nullid)){
				imagecamerastasus.setEnabled(true);
			}
			cardid = extras.getString("cardid");
			stringLatitude = extras.getString("Latitude");
			stringLongitude = extras.getString("Longitude");
			// a malformed value throws here
			if(stringLatitude!= null){
				Double.parseDouble(stringLatitude);
			}
			if(stringLongitude!= null){
				Double.parseDouble(stringLongitude);
			}
			// When a coordinate fails to parse, the catch below skips distance and the approval
			// text, but the mode flags further down are still read and applied.
			distan = extras.getString("distance");

			if(applicationApprovedStatus != null){
				if(applicationApprovedStatus.equals("1")){
					textviewappeoved.setText(R.string.application_approved_status_yes);
				} else if (applicationApprovedStatus.equals("0")){
					textviewappeoved.setText(R.string.application_approved_status_no);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Keys missing from the extras read as false, so a broadcast without them leaves the
		// camera untouched.
		LOCKMODE = extras.getBoolean("mode");
		REQUEST = extras.getBoolean("rquest");
		automode = extras.getBoolean("auto");
		enrollstatus = extras.getBoolean("enrollstatus");

		Log.v("LockCamera", "LOCKMODE : " + LOCKMODE + REQUEST + automode);
		// A true flag means the server dropped the enrollment: settings are wiped, device
		// ownership is cleared on LOLLIPOP and later, and Register replaces this screen.
		if(enrollstatus){
			sharedPreferences.edit().putString("enrollstatus", "UNENROLLED").commit();
			sharedPreferences.edit().putString("enroll", "UNENROLLED").commit();
			clearData();
			clearData(sharedPreferences);
			// clearDeviceOwnerApp exists from LOLLIPOP, and only a device-owner app may call it,
			// hence both checks.
			if(devicePolicyManager.isDeviceOwnerApp(getPackageName())) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					devicePolicyManager.clearDeviceOwnerApp(getPackageName());
				}
			}
			Intent intent = new Intent(MainActivity.this, Register.class);
			startActivity(intent);
			finish();
		}
		// Unlike restrictHandler, the default camera path here also requires
		// Utils.isControlCamera, and no lock time is recorded.
		if (LOCKMODE) {
			ComponentName componentName = new ComponentName(getApplicationContext(), deviceAdminReceiver.class);
			devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
			if (REQUEST) {
				Log.v("LockCamera", "REQUEST : ");
				// The "knox" camera-control value goes through the EnterpriseDeviceManager
				// restriction policy; any other value uses setCameraDisabled on the device-admin
				// component.
				if (sharedPreferences.getString("cameraControl", "thinking").equals("knox")) {
					samsungControlCamera(true);
				} else {
					if (Utils.isControlCamera()) {
						devicePolicyManager.setCameraDisabled(componentName, true);
					}
				}
				status = Status.Lock;
				imagecamerastasus.setImageDrawable(getResources().getDrawable(R.drawable.lc001));
				sharedPreferences.edit().putBoolean("lock", true).apply();
			} else {
				status = Status.UnLock;
				if (sharedPreferences.getString("cameraControl", "thinking").equals("knox")) {
					samsungControlCamera(false);
				} else {
					if (Utils.isControlCamera()) {
						devicePolicyManager.setCameraDisabled(componentName, false);
					}
				}
				imagecamerastasus.setImageDrawable(getResources().getDrawable(R.drawable.lc002));
				sharedPreferences.edit().putBoolean("lock", false).apply();
			}
		}
		// Stores cardid, distance and coordinates. Resetting both flags afterwards keeps a later
		// callback without them from repeating this lock change.
		saveData(sharedPreferences);
		REQUEST = false;
		LOCKMODE = false;
	}

	@Override
	public void onConnectionSuspended(int i) { }

	/**
	 * Confirms an unlock. Only the positive button calls DERESTRICT and shows the spinner; the
	 * negative button just closes the dialog with the camera still locked.
	 */
	private void DerestrictAlertDialog() {
		AlertDialog.Builder alertDialogforlock = new AlertDialog.Builder(this);
		alertDialogforlock.setTitle(getString(R.string.open_camera));
		alertDialogforlock.setMessage(getString(R.string.dialog_derestict_msg));
		alertDialogforlock.setNegativeButton(getString(R.string.no), null);
		// The button stays disabled until the server reply or an error dialog enables it again.
		alertDialogforlock.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DERESTRICT();
				progressBar.setVisibility(View.VISIBLE);
				texttimer.setVisibility(View.GONE);
				textusername.setVisibility(View.GONE);
				imagecamerastasus.setEnabled(false);
			}
		});
		alertDialogforlock.show();
	}

	/**
	 * Created on the main thread, so the no-argument Handler binds to the main looper and messages
	 * from worker threads reach the UI there. 1 locks and 2 unlocks; any other code only restores
	 * the UI.
	 */
	private Handler restrictHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// In the other-MDM modes the server applies the camera change, so only the status,
			// icon and "lock" preference change here.
			switch (msg.what) {
				// setCameraDisabled needs an active device admin for componentName; the onCreate
				// and onResume paths check isAdminActive first.
				case 1:
					if(!mdmType.equals("AirWatch") && !mdmType.equals("MobileIron")){
						if (controlCamera.equals("knox")) {
							samsungControlCamera(true);
						} else {
							devicePolicyManager.setCameraDisabled(componentName, true);
						}
					}
					status = Status.Lock;
					imagecamerastasus.setImageDrawable(getResources().getDrawable(R.drawable.lc001));
					sharedPreferences.edit().putBoolean("lock",true).apply();

					// Stores the lock time in epoch milliseconds, which onResume logs as "MM/dd
					// HH:mm:ss", e.g. "03/07 09:05:02".
					long locktimes =  Calendar.getInstance().getTimeInMillis();
					String date=android.text.format.DateFormat.format("MM/dd HH:mm:ss",new Date(locktimes)).toString();
					Log.d("按下Lock時間", date);
					sharedPreferences.edit().putLong("locktime",locktimes).apply();
					break;
				case 2:
					status = Status.UnLock;
					if(!mdmType.equals("AirWatch") && !mdmType.equals("MobileIron")) {
						if (controlCamera.equals("knox")) {
							samsungControlCamera(false);
						} else{
							devicePolicyManager.setCameraDisabled(componentName, false);
						}
					}
					imagecamerastasus.setImageDrawable(getResources().getDrawable(R.drawable.lc002));
					sharedPreferences.edit().putBoolean("lock",false).apply();
					break;
				default:
					break;
			}
			// Restores the normal view that RESTRICT or DERESTRICT replaced with the spinner,
			// whichever message arrived.
			texttimer.setVisibility(View.VISIBLE);
			textusername.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			imagecamerastasus.setEnabled(true);
		}
	};

	/***********************************************************************************************/
	//Communication with web Server. POST Restrict v0, Check action.

	public void RESTRICT(){
		// Sends the lock request on a new thread, because network calls may not run on the main
		// thread. A network or JSON exception shows connectErrorDialog, which also restores the
		// UI.
		if(ic == null){
			ic = new TkConnection();
		}
		new Thread(){
			public void run(){
				//send value or receive value
				try{
					//send value
					if(ic!=null){
						// Device-policy mode: "OK" queues lock message 1 and "FAIL" shows a
						// warning; the camera is disabled only inside restrictHandler.
						if(!mdmType.equals("AirWatch") && !mdmType.equals("MobileIron")){
							String receivestringjsonrestrict = ic.restrict_v0(enrollID);
							JSONObject jsonrestrict = new JSONObject(receivestringjsonrestrict);
							if( jsonrestrict.getString("result").equals("OK")){
								Message m_Message = new Message();
								m_Message.what = 1;
								restrictHandler.sendMessage(m_Message);
							}else if(jsonrestrict.getString("result").equals("FAIL")){
								EFDialogUse("restrict");
							}
						} else {
							// Other-MDM mode: a reply containing "token" starts the camera thread
							// and opens the camera once with "lock" so CheckCamera can read the
							// resulting state.
							String receivestringjsonrestrict = ic.restrictOtherMDM(mdmType, userId);
							JSONObject jsonrestrict = new JSONObject(receivestringjsonrestrict);
							if(jsonrestrict.has("token")) {
								startBackgroundThread();
								getCameraStatus("lock");
							}
						}
					}
					Log.d("Message11","send to server lock action");
				}catch (Exception e) {
					connectErrorDialog();
					e.printStackTrace();
				}
			}
		}.start();
	}
	public void DERESTRICT(){
		// Mirror of RESTRICT for unlocking. Device-policy mode maps "OK" to unlock message 2. The
		// other-MDM modes poll the camera state once a second instead of opening it once.
		if(ic == null){
			ic = new TkConnection();
		}
		new Thread(){
			public void run(){
				//send value or receive value
				try {
					if (ic != null) {
						if(!mdmType.equals("AirWatch") && !mdmType.equals("MobileIron")){
							String receivestringjsondrestrict = ic.derestrict_v0(enrollID);
							JSONObject jsonderestrict = new JSONObject(receivestringjsondrestrict);
							if (jsonderestrict.getString("result").equals("OK")) {
								Message m_message = new Message();
								m_message.what = 2;
								restrictHandler.sendMessage(m_message);
							} else if (jsonderestrict.getString("result").equals("FAIL")) {
								EFDialogUse("restrict");
							}
						} else {
							String receivestringjsonderestrict = ic.deRestrictOtherMDM(mdmType, userId);
							JSONObject jsonderestrict = new JSONObject(receivestringjsonderestrict);
							if(jsonderestrict.has("token")) {
								startBackgroundThread();

								// CheckCameraStatus opens the camera with "unlock" every 1000 ms
								// for up to 50 ticks, about 50 s, unless an "restrict" "false"
								// event cancels it earlier.
								checkCameraTimer = new Timer();
								checkCameraStatus = new CheckCameraStatus();
								checkCameraTimer.schedule(checkCameraStatus, 0, 1000);
							}
						}
					}
					Log.d("Message","send to server unlock action");
				}catch (Exception e){
					connectErrorDialog();
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Safe to call from worker threads because it posts to the UI thread. "restrict" is used for
	 * both lock and unlock failures, and "UMC_Use" comes from checkMacPassword.
	 */
	private void EFDialogUse(final String action) {
		try{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder heavyfunction = new AlertDialog.Builder(MainActivity.this);
					heavyfunction.setTitle(getString(R.string.warning));

					// Any other action leaves the dialog with a title and no message.
					switch (action){
						case "restrict":
							heavyfunction.setMessage(R.string.restrict_fail);
							break;
						case "UMC_Use":
							heavyfunction.setMessage(getString(R.string.umc_fail_1) + "\n"
									+ getString(R.string.umc_fail_2));
							break;
					}

					heavyfunction.setNegativeButton(getString(R.string.yes), null);
					heavyfunction.show();
					texttimer.setVisibility(View.VISIBLE);
					textusername.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					imagecamerastasus.setEnabled(true);
				}
			});
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Posted to the UI thread for the same reason as EFDialogUse. It also brings the clock and
	 * user name back and enables the button.
	 */
	private void connectErrorDialog() {
		try{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder heavyfunction = new AlertDialog.Builder(MainActivity.this);
					heavyfunction.setTitle(getString(R.string.warning));
					heavyfunction.setMessage(getString(R.string.connect_fail));
					heavyfunction.setNegativeButton(getString(R.string.yes), null);
					heavyfunction.show();
					texttimer.setVisibility(View.VISIBLE);
					textusername.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					imagecamerastasus.setEnabled(true);
				}
			});
		}catch (Exception e){
			Log.d("error", "system left the app so you can only use Toast");
		}
	}

	/**
	 * Checks permissions and camera control again, reloads settings from preferences, and
	 * registers location updates. Then the device-policy mode refreshes from the server (unless
	 * onCreate just did), or sends an unadministered device back to Register. The other-MDM modes
	 * fetch geofences and probe the camera state.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		//Android 6.0 request a Location Authorization.
		if(!mdmType.equals("AirWatch") && !mdmType.equals("MobileIron")) {
			// Permissions and camera capability are checked only for an enrolled device; the check
			// may raise a permission prompt or cameraFailDialog on each resume.
			if(enroll.equalsIgnoreCase("ENROLLED")) {
				if (isStoragePermissionGranted()) {
					if (!mdmType.equals("AirWatch") && !mdmType.equals("MobileIron")) {
						//KNOX Control camera author
						if (controlCamera.equals("knox")) {
							isControlCamera = true;
						} else {
							if (!Utils.isControlCamera()) {
								isControlCamera = false;
								cameraFailDialog();
							} else {
								isControlCamera = true;
							}
						}
					} else {
						isControlCamera = true;
					}
				}
			}
		}
		//重新初始化系統
		reloadSystem();
		//檢測是否切換使用者
		hasSwitchUser();
		//闹钟
		loadAlarmClock();
		//重新从sharedPreferences中取得数据
		server = sharedPreferences.getString("server", "");
		// mdmType is reloaded from preferences after the checks above, so those checks used the
		// value loaded earlier.
		port = sharedPreferences.getString("port", "");
		isGPSService = false;
		islock = sharedPreferences.getBoolean("lock",false);
		mdmType = sharedPreferences.getString("mdmType", "");
		userId = sharedPreferences.getString("userId", "");
		try {
			//NETWORK和GPS_PROVIDER，可获取当前网络提供的位置
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, LocationChange);
			// Registering the same listener again replaces its earlier request, so this 10000 ms
			// interval takes the place of the 2000 ms interval set in onCreate.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, LocationChange);
		} catch (SecurityException e) {
			e.printStackTrace();
		}

		//SpecialPurposes Part
		if(openCNLocation) {
			// Without location permission, onResume returns here and skips the whole server
			// refresh below.
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED){
				return;
			}
			// Only the passive-provider fallback needs CNListener again after onPause removed it.
			mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 10000, 0, CNListener);
		}

		// An inactive device admin in device-policy mode wipes the settings and sends the user to
		// Register, because setCameraDisabled cannot work without it.
		if (!mdmType.equals("AirWatch") && !mdmType.equals("MobileIron")) {
			//If Do Active, allow to get to do something; Or back to register page as soon as possible.
			if (devicePolicyManager.isAdminActive(componentName)) {
				// The refresh needs a network and granted permissions. Otherwise the icon still
				// follows the saved "lock" flag below.
				if (!hasFromOnCreate) {
					if(isConnected()&&isStoragePermissionGranted()){
						updateData();
						loadAndroidEnterprisePolicy();
						if (enroll.equalsIgnoreCase("ENROLLED")) {
							new getActivityParam().execute();
						}
					}
				} else {
					hasFromOnCreate = false;
				}

				// The icon follows the persisted flag, not the server, until updateData's reply
				// arrives.
				if (!islock) {
					status = Status.UnLock;
					imagecamerastasus.setImageDrawable(getResources().getDrawable(R.drawable.lc002));
				} else {
					status = Status.Lock;
					imagecamerastasus.setImageDrawable(getResources().getDrawable(R.drawable.lc001));
					long locktime = sharedPreferences.getLong("locktime", 0);
					Log.d("上次鎖相機的時間", DateFormat.format("MM/dd HH:mm:ss", new Date(locktime)).toString());
				}
			} else {
				Log.v("", "沒有權限，前往取得權限 onResume LockCamera");
				clearData();
				clearData(sharedPreferences);
				startActivity(new Intent(this, Register.class));
				finish();
			}

			// The message check runs only when the policy has enabled messages and enrollment
			// holds.
			if (enroll.equalsIgnoreCase("ENROLLED") && sharedPreferences.getBoolean("messageEnable",false)) {
				new CheckAppMessagesTask().execute(sharedPreferences.getString("enrollID", null));
			}
		} else{
			// Fetches geofences and, when enrolled, the policy, then opens the camera with a null
			// value so CheckCamera can report the current state.
			if (isConnected()) {
				// 取得最新Geofence參數
				getGeofenceLocation();
				if (enroll.equalsIgnoreCase("ENROLLED")) {
					new getActivityParam().execute();
				}
			}
			// The camera background thread may not be running here; with a null handler the camera
			// callbacks use the calling thread's looper.
			getCameraStatus(null);
		}
	}

	/**
	 * Gets the location manager again, and rebuilds the device-policy manager and preferences only
	 * if they are missing.
	 */
	private void reloadSystem() {
		//再次使用GPS功能
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (devicePolicyManager == null) {
			devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
			componentName = new ComponentName(getApplicationContext(), deviceAdminReceiver.class);
		}
		if (sharedPreferences == null) {
			sharedPreferences = this.getSharedPreferences(KEY,this.MODE_PRIVATE);
		}
	}

	/**
	 * Runs on a worker thread. For an enrolled device it syncs the lock action, approval status,
	 * home-isolation flag and geofence list from the server. For an unenrolled device it wipes
	 * settings, releases the camera and goes back to Register.
	 */
	private void updateData() {
		new Thread() {
			@Override
			public void run() {
				try {
					if (ic == null) {
						ic = new TkConnection();
					}

					// Any exception, including a missing JSON key, is caught at the end and
					// logged, and the remaining steps are skipped.
					JSONObject jsonObject = Utils.parseJsonObject(ic.CheckDeviceEnrollStatus_v0(enrollID, false));
					Log.d("enrollStatus", jsonObject.getString("enrollStatus"));
					if("ENROLLED".equals(jsonObject.getString("enrollStatus"))) {
						JSONObject actionStatusJsonObject = Utils.parseJsonObject(jsonObject.getString("actionStatus"));
						Message m_Message = new Message();
						// The server's action is replayed through restrictHandler only when
						// Utils.isControlCamera allows it.
						if(Utils.isControlCamera()){
							switch (actionStatusJsonObject.getString("action")) {
								case "DERESTRICT":
									m_Message.what = 2;
									restrictHandler.sendMessage(m_Message);
									break;
								case "RESTRICT":
									m_Message.what = 1;
									restrictHandler.sendMessage(m_Message);
									break;
							}
						}
						// checkMacPassword posts its UI changes to the UI thread, so calling it
						// from this worker thread is fine.
						if(jsonObject.has("ApplicationApprovedStatus")){
							applicationApprovedStatus = jsonObject.getString("ApplicationApprovedStatus");
							sharedPreferences.edit().putString("applicationApprovedStatus", applicationApprovedStatus).commit();
							checkMacPassword(applicationApprovedStatus);
						}
						if(jsonObject.has("isHomeIsolationRequired")) {
							sharedPreferences.edit().putBoolean("isHomeIsolationRequired", jsonObject.getBoolean("isHomeIsolationRequired")).commit();
						}
						if(jsonObject.getString("isGPSLocation").equalsIgnoreCase("true")) {
							//Get Json Array =GeoFenceLocation (have many object); and Add(write) to SharePreferences
							JSONArray geofenceLocationJsonArray = new JSONArray(jsonObject.getString("geofenceLocation"));
							// Stores the count and one key triple per index. For an array of two
							// entries: locationnumber "2", then longitude0, latitude0, radius0,
							// longitude1, latitude1 and radius1.
							sharedPreferences.edit().putString("locationnumber", geofenceLocationJsonArray.length() +"").putString("isGPSLocation", "true").commit();
							String longitude = "longitude", latitude = "latitude", radius = "radius";
							int geofenceNumber = geofenceLocationJsonArray.length();
							for (int i = 0; i < geofenceNumber; i++) {
								JSONObject geofenceLocationJsonObject = geofenceLocationJsonArray.getJSONObject(i);
								sharedPreferences.edit().putString(longitude + i, geofenceLocationJsonObject.getString("longitude"))
										.putString(latitude + i, geofenceLocationJsonObject.getString("latitude"))
										.putString(radius + i, geofenceLocationJsonObject.getString("radius")).commit();
							}
							isGPSLocation = "true";
						}

						// Turning geofencing off overwrites each stored triple with "0" and sets
						// the count to 0, so getMyLocation's loop reads nothing.
						if(jsonObject.getString("isGPSLocation").equalsIgnoreCase("false")) {
							String longitude = "longitude", latitude = "latitude", radius = "radius";
							int l = Integer.parseInt(sharedPreferences.getString("locationnumber","0"));
							//add a initial value
							for (int i = 0; i < l; i++) {
								sharedPreferences.edit().putString(longitude + i, "0")
										.putString(latitude + i, "0")
										.putString(radius + i, "0").commit();
							}
							sharedPreferences.edit().putString("locationnumber", "0")
									.putString("isGPSLocation", "false").commit();
							isGPSLocation = "false";
						}
					} else if("UNENROLLED".equals(jsonObject.getString("enrollStatus"))){
						// Clearing preferences removes every stored key, including "lock" and the
						// geofence entries.
						sharedPreferences.edit().clear().commit();
						if (controlCamera.equals("knox")) {
							samsungControlCamera(false);
						} else{
							devicePolicyManager.setCameraDisabled(componentName, false);
							if(devicePolicyManager.isDeviceOwnerApp(getPackageName())) {
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									devicePolicyManager.clearDeviceOwnerApp(getPackageName());
								}
							}
						}
						startActivity(new Intent(MainActivity.this, Register.class));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}


	/**
	 * The work happens in AlarmAdapter.loadShared; the list passed in is empty and is not kept.
	 */
	private void loadAlarmClock() {
		ArrayList<String> mAlarmClocks = new ArrayList<>();
		AlarmAdapter alarmAdapter = new AlarmAdapter(mAlarmClocks, getApplicationContext());
		alarmAdapter.loadShared();
	}
	/**
	 * Acts only when the stored server is one of the listed hosts; for any other server it does
	 * nothing. A status of "0" shows the warning dialog and the not-approved text.
	 */
	private void checkMacPassword(String applicationApprovedStatus) {
		String server = sharedPreferences.getString("server", "");
		// A null server is not possible here, because getString is given "" as its default.
		switch (server) {
			case "portal.customer-one.example":
			case "portal1.customer-one.example":
			case "portal.customer-two.example":
			case "portal.customer-three.example":
				if (applicationApprovedStatus.equals("0")) {
					EFDialogUse("UMC_Use");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							textviewappeoved.setText(R.string.application_approved_status_no);
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							textviewappeoved.setText(R.string.application_approved_status_yes);
						}
					});
				}
				break;
		}
	}
	/**
	 * The policy task runs only when isDPCProcess is 2, the same gate as home isolation.
	 */
	private void loadAndroidEnterprisePolicy(){
		if (2 == sharedPreferences.getInt("isDPCProcess", 0)) {
			AndroidEnterprisePolicyTask task = new AndroidEnterprisePolicyTask(getApplicationContext());
			task.execute();
		}
	}
	/**
	 * True only when an active network exists and reports itself connected; no active network, as
	 * in airplane mode, gives false.
	 */
	private boolean isConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		if (activeNetwork != null) {
			if (activeNetwork.isConnected()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * apply() writes asynchronously; readData later restores cardid and distan from the same keys.
	 */
	public void saveData(SharedPreferences sharedPreferences) {
		try {
			sharedPreferences.edit().putString("cardid", cardid.toString()).apply();
			sharedPreferences.edit().putString("distan", distan.toString()).apply();
			sharedPreferences.edit().putString("stringLatitude", stringLatitude.toString()).apply();
			sharedPreferences.edit().putString("stringLongitude", stringLongitude.toString()).apply();
		} catch (Exception e) {
		}
	}

	/**
	 * Defaults are null, so a key that was never saved clears the field.
	 */
	public void readData(SharedPreferences sharedPreferences) {
		server = sharedPreferences.getString("server", null);
		cardid = sharedPreferences.getString("cardid", null);
		distan = sharedPreferences.getString("distan", null);
	}

	//************************************************************************************************
	//************************************************************************************************
	//************************************************************************************************
	//checking function
	private boolean isOPen(final Context context){
		// True when either the GPS or the network provider is enabled; the passive provider is not
		// counted.
		LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network =  lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		return (gps || network);
	}

	/**
	 * Writes the lowercase "unenrolled" into the legacy enroll file. Enrollment checks compare
	 * ignoring case, so it counts as unenrolled.
	 */
	public void clearData() {
		File fileLocation = getFilesDir();
		enroll = "unenrolled";
		FileOutputStream fileOutputStream = null;

		try {
			File file = new File(fileLocation+"/enrollx/", "mysecondfile");

			// mkdirs returns false when the directory already exists, and both branches then write
			// the same content.
			boolean mk = file.getParentFile().mkdirs();

			if(mk)
			{
				file.createNewFile();

				fileOutputStream = new FileOutputStream(file);
				Log.d("clear the data ", enroll);
				fileOutputStream.write(enroll.getBytes());

				fileOutputStream.flush();
				fileOutputStream.close();
			}
			else
			{
				fileOutputStream = new FileOutputStream(file);
				fileOutputStream.write(enroll.getBytes());

				fileOutputStream.flush();
				fileOutputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void clearData(SharedPreferences sharedPreferences) {
		sharedPreferences.edit().clear().commit();
	}

	/**
	 * Reads the geofence count and flag from legacy files, joining lines with no separator. A
	 * missing file is skipped and leaves the field unchanged.
	 */
	public void loadLocationNumber(){
		File fileLocation = getFilesDir();
		try {
			File file = new File(fileLocation+"/locationnumber/", "mysecondfile");
			FileReader fileReader = new FileReader(file);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			String line = bufferedReader.readLine();
			String result = "";
			while (line != null) {
				result = result + line;
				line = bufferedReader.readLine();
			}
			locationnumber = result;
		} catch (Exception e) {
		}

		try {
			File file = new File(fileLocation+"/isGPSLocation/", "mysecondfile");
			FileReader fileReader = new FileReader(file);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			String line = bufferedReader.readLine();
			String result = "";
			while (line != null) {
				result = result + line;
				line = bufferedReader.readLine();
			}
			isGPSLocation = result;
			Log.d("check", "isGPSLocation:"+isGPSLocation);
		} catch (Exception e) {
		}
	}

	/**
	 * Copies legacy per-index geofence files into the same preference keys that updateData writes.
	 * locationnumber must hold a number, because parseInt runs outside the try blocks.
	 */
	public void loadlocation(){
		File fileLocation = getFilesDir();

		for(int i=0;i<Integer.parseInt(locationnumber);i++) {
			//longitude
			try {
				File file = new File(fileLocation + "/longitude/" + i, "mysecondfile");
				FileReader fileReader = new FileReader(file);
				BufferedReader bufferedReader = new BufferedReader(fileReader);
				String line = bufferedReader.readLine();
				String result = "";
				while (line != null) {
					result = result + line;
					line = bufferedReader.readLine();
				}
				sharedPreferences.edit().putString("longitude" + i, result).commit();
			} catch (Exception e) {
			}
			//latitude
			try {
				File file = new File(fileLocation + "/latitude/" + i, "mysecondfile");
				FileReader fileReader = new FileReader(file);
				BufferedReader bufferedReader = new BufferedReader(fileReader);
				String line = bufferedReader.readLine();
				String result = "";
				while (line != null) {
					result = result + line;
					line = bufferedReader.readLine();
				}
				sharedPreferences.edit().putString("latitude" + i, result).commit();
			} catch (Exception e) {
			}
			//radius
			try {
				File file = new File(fileLocation + "/radius/" + i, "mysecondfile");
				FileReader fileReader = new FileReader(file);
				BufferedReader bufferedReader = new BufferedReader(fileReader);
				String line = bufferedReader.readLine();
				String result = "";
				while (line != null) {
					result = result + line;
					line = bufferedReader.readLine();
				}
				sharedPreferences.edit().putString("radius" + i, result).commit();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The server file serves as the marker for legacy data; migrate deletes it after copying.
	 */
	public boolean fileIsExists(){
		File fileLocation = getFilesDir();
		File file = new File(fileLocation+"/server/","mysecondfile");
		if(file.exists()){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Each of the six legacy files is read on its own. A missing or unreadable file leaves its
	 * field at the current value, and lines are joined with no separator.
	 */
	public void loadData() {
		File fileLocation = getFilesDir();
		//server
		try {
			File file = new File(fileLocation+"/server/", "mysecondfile");
			FileReader fileReader = new FileReader(file);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			String line = bufferedReader.readLine();
			String result = "";
			while (line != null) {
				result = result + line;
				line = bufferedReader.readLine();
			}
			server = result;
			Log.d("check", "server:"+server);

		} catch (Exception e) {
		}
		//port
		try {
			File file = new File(fileLocation+"/port/", "mysecondfile");
			FileReader fileReader = new FileReader(file);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			String line = bufferedReader.readLine();
			String result = "";
			while (line != null) {
				result = result + line;
				line = bufferedReader.readLine();
			}
			port = result;
			Log.d("check", "port:"+port);

		} catch (Exception e) {
		}
		//udid
		try {
			File file = new File(fileLocation+"/enrollID/", "mysecondfile");
			FileReader fileReader = new FileReader(file);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			String line = bufferedReader.readLine();
			String result = "";
			while (line != null) {
				result = result + line;
				line = bufferedReader.readLine();
			}
			enrollID = result;
			Log.d("check", "udid:"+enrollID);

		} catch (Exception e) {
		}
		//enroll
		try {
			File file = new File(fileLocation+"/enrollx/", "mysecondfile");
			FileReader fileReader = new FileReader(file);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			String line = bufferedReader.readLine();
			String result = "";
			while (line != null) {
				result = result + line;
				line = bufferedReader.readLine();
			}
			enroll = result;
			Log.d("check", "enroll:"+enroll);

		} catch (Exception e) {
		}
		//username
		try {
			File file = new File(fileLocation+"/username/", "mysecondfile");
			FileReader fileReader = new FileReader(file);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			String line = bufferedReader.readLine();
			String result = "";
			while (line != null) {
				result = result + line;
				line = bufferedReader.readLine();
			}
			username = result;
			Log.d("check", "username:"+username);

		} catch (Exception e) {
		}
		//userdisplayname
		try {
			File file = new File(fileLocation+"/userdisplayname/", "mysecondfile");
			FileReader fileReader = new FileReader(file);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			String line = bufferedReader.readLine();
			String result = "";
			while (line != null) {
				result = result + line;
				line = bufferedReader.readLine();
			}
			userDisplayname = result;
			Log.d("check", "username:"+userDisplayname);

		} catch (Exception e) {
		}
		//isGPSLocation
		try {
			File file = new File(fileLocation+"/isGPSLocation/", "mysecondfile");
			FileReader fileReader = new FileReader(file);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			String line = bufferedReader.readLine();
			String result = "";
			while (line != null) {
				result = result + line;
				line = bufferedReader.readLine();
			}
			isGPSLocation = result;
			Log.d("check", "isGPSLocation:"+isGPSLocation);
		} catch (Exception e) {
		}
	}

	/**
	 * Fields whose key is missing become null, except enroll, which defaults to "UNENROLLED", and
	 * the MDM fields, which default to "" or "thinking". ic must already exist, so initialSystem
	 * has to run first.
	 */
	public void loadData(SharedPreferences sharedPreferences) {
		token =sharedPreferences.getString("token", null);
		server = sharedPreferences.getString("server", null);
		port =sharedPreferences.getString("port", null);
		enrollID =sharedPreferences.getString("enrollID", null);
		enroll =sharedPreferences.getString("enroll", "UNENROLLED");
		applicationApprovedStatus = sharedPreferences.getString("applicationApprovedStatus", null);
		username = sharedPreferences.getString("username", null);
		userDisplayname = sharedPreferences.getString("userdisplayname", null);
		isGPSLocation = sharedPreferences.getString("isGPSLocation", null);
        userId = sharedPreferences.getString("userId","");
        mdmType = sharedPreferences.getString("mdmType","");
        controlCamera = sharedPreferences.getString("cameraControl", "thinking");
		// The custom-server flag is restored only when a default server is built in.
		if(!TextUtils.isEmpty(getString(R.string.register_default_server))) {
			customIsNewServer = sharedPreferences.getBoolean("customIsNewServer", false);
		}

		ic.setServer(server);
		ic.setPort(port);

	}

	/**
	 * Only the enroll and server files are removed; deleting the server file is what keeps migrate
	 * from running again.
	 */
	public void DeleteFile() {
		File fileLocation1 = getFilesDir();
		//Delete enroll
		File deletefile1 = new File(fileLocation1+"/enrollx/","mysecondfile");
		deletefile1.delete();
		//Delete server
		File deletefileserver = new File(fileLocation1+"/server/","mysecondfile");
		deletefileserver.delete();
	}
	/**
	 * Decides whether a fix lies inside any stored geofence. Inside sets automode; outside clears
	 * it and sets isGPSService, which allows unlocking. Each index below locationnumber must hold
	 * numeric strings, because a missing key throws in parseDouble.
	 */
	private void getMyLocation(Location location) {
		double longi;
		double lati;
		double dr;
		// A null fix leaves all flags and the client connection untouched.
		if (location != null) //如果定位出来的结果不为空则运行以下内容
		{
			//Update Latitude and Longitude;
			nowlatitude=location.getLatitude();
			nowlongitude=location.getLongitude();
			//Show Last Latitude and Longitude Update Time
			locationTime=new SimpleDateFormat("HH:mm:ss").format(location.getTime());

			// Read fresh from preferences each time, so geofences saved by a worker thread take
			// effect on the next fix.
			locationnumber = sharedPreferences.getString("locationnumber", "0");
			int i, locationnumberint = Integer.parseInt(locationnumber);
			// Example: radius "100" and a fix 80 m from that centre gives 80 < 100, so automode
			// becomes true and the loop stops with i below the count.
			for (i = 0; i < locationnumberint; i++) {
				longi = Double.parseDouble(sharedPreferences.getString("longitude" + i, null));
				lati = Double.parseDouble(sharedPreferences.getString("latitude" + i, null));
				dr = Double.parseDouble(sharedPreferences.getString("radius" + i, null));
				double distance_s = Distance(location.getLatitude(), location.getLongitude(), lati, longi);
				if (distance_s < dr) {
					automode = true;
					break;
				}
			}
			// outside every geofence
			if (i == locationnumberint) {
				// The loop ran to the end without a break. With a count of 0, i equals 0 at once,
				// so a device with no geofences counts as outside.
				automode = false;
				isGPSService = true;
			}
			// Ends the fused search once a fix has been judged; onConnected will start a new one
			// on the next tap.
			mGoogleApiClient.disconnect();
			openCNLocation = false;
		}
	}

	/**
	 * Great-circle distance in metres by the spherical law of cosines, using a sphere radius of
	 * 6378137 m.
	 */
	public double Distance(double lat1,double lon1,double lat2,double lon2){

		double radius=6378137;
		double rad=Math.PI/180;
		lat1=lat1*rad;
		lon1=lon1*rad;
		lat2=lat2*rad;
		lon2=lon2*rad;
		double theta=lon2-lon1;
		// Example: two points 0.001 degree of latitude apart on one meridian give theta 0 and an
		// angle of 0.001 × π/180 ≈ 1.745e-5 rad; times the radius that is about 111.3 m.
		double dist =Math.acos(Math.sin(lat1)*Math.sin(lat2)+Math.cos(lat1)*Math.cos(lat2)*Math.cos(theta));
		Log.v(" GPS distance",dist * radius + " distance range");
		return dist * radius;
	}
	/*************************************************************************************************/
	//for track location

	//for track GoogleClientAPI
	private LocationListener googleLocationListener = new LocationListener() {
		// Only stores the newest fused fix; GPSCountTask decides when to pass it to getMyLocation.
		@Override
		public void onLocationChanged(Location location) {
			mGoogleApiLocation = location;
		}
	};

	/**
	 * Reacts only while geofencing is "true". From JELLY_BEAN_MR2 a mock fix, when checking is on,
	 * sets mock instead of being judged. Below that version every fix is ignored, because
	 * isFromMockProvider is missing there.
	 */
	private android.location.LocationListener LocationChange=new android.location.LocationListener() {
		@Override
		public void onLocationChanged(Location location){
			if("true".equals(isGPSLocation) && location != null) {
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2) {
					// After the first mock fix lockMock is 0, so this listener then ignores all
					// fixes.
					if( lockMock == 1) {
						if (location.isFromMockProvider() && checkFakeGPS) {
							Log.d("checkFakeGPS result", "ture");
							mock = true;
							lockMock--;
						} else {
							mock = false;
							getMyLocation(location);
						}
					}
				}
			}
		}
		@Override
		public void onProviderDisabled(String provider) { }

		@Override
		public void onProviderEnabled(String provider) { }

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) { }
	};

	/**
	 * Fallback listener for the passive provider, which delivers fixes that other apps requested.
	 * Storing the fix in CNlocation lets GpsCnTask pick it up on its next tick as well.
	 */
	android.location.LocationListener CNListener=new android.location.LocationListener() {
		@Override
		public void onLocationChanged(Location location){
			// The logging below reads CNlocation unconditionally, so it expects a non-null fix.
			CNlocation=location;
			if (CNlocation!=null) {
				getMyLocation(location);
			}
			Toast.makeText(MainActivity.this,getString(R.string.cn_get_location),Toast.LENGTH_SHORT).show();
			Log.d("CNLocation","取得定位");
			Log.d("CNLocation",CNlocation.getLatitude()+","+CNlocation.getLongitude());
		}
		@Override
		public void onProviderDisabled(String provider) { }

		@Override
		public void onProviderEnabled(String provider) { }

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) { }
	};

	/**
	 * Permission answers are only logged; callers check the permissions again on the next
	 * onResume.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.d(TAG,  "" + requestCode);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Stops location tracking while the screen is hidden. Clearing isGPSService means an unlock
	 * after returning needs a new fix.
	 */
	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		isGPSService = false;
		mGoogleApiClient.disconnect();
		mLocationManager.removeUpdates(LocationChange);
		mLocationManager.removeUpdates(CNListener);
		super.onPause();
	}

	/**
	 * Forwards the extras of each matching local broadcast to onReceiverCallback on the main
	 * thread.
	 */
	BroadcastReceiver newReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("MainActivity","onReceiverCallback");
			onReceiverCallback(intent.getExtras());
		}
	};
	/**
	 * On displays shorter than 400 pixels the three text views drop to 16 sp; taller displays keep
	 * their layout sizes.
	 */
	private void autoToHeightTextSize(TextView texttimer,TextView textusername, TextView
			textViewappeoved){
		DisplayMetrics dm = new DisplayMetrics();
		MainActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int height = dm.heightPixels;
		if(height <400){
			texttimer.setTextSize(16);
			textusername.setTextSize(16);
			textViewappeoved.setTextSize(16);
		}
	}
	//check usage access for this app
	private boolean isAccessGranted() {
		// Checks the usage-stats app op for this package. On KITKAT and below mode stays 0, which
		// equals MODE_ALLOWED, so the method returns true there.
		try {
			PackageManager packageManager = getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
			int mode = 0;
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
				AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
				mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
						applicationInfo.uid, applicationInfo.packageName);
			}
			return (mode == AppOpsManager.MODE_ALLOWED);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Undoes the registrations made in onCreate and initialSystem and interrupts the clock thread
	 * so it exits.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v(" Stop GPS : ", " ");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(newReceiver);
		EventBus.getDefault().unregister(this);
		isGPSService = false;
		showtime.interrupt();
	}


	/**
	 * Back presses are swallowed, so this screen stays open.
	 */
	@Override
	public void onBackPressed() {
		return;
	}

	/**
	 * Second search stage: listens to the passive provider with no minimum time or distance,
	 * resets the shared counter and starts GpsCnTask for another 15-tick window.
	 */
	private void usePASSIVE_PROVIDER(){
		Toast.makeText(this,getString(R.string.google_gps_fail),Toast.LENGTH_SHORT).show();
		openCNLocation=true;

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED) {
			return;
		}
		// Without a location permission the method returns before this line, so no GpsCnTask
		// starts and nothing enables the button again here.
		mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,0,0,CNListener);
		GPSNotFoundCountTime=0;
		GPSlocationNotFoundCount = new Timer();
		gpsCnTask = new GpsCnTask();
		GPSlocationNotFoundCount.schedule(gpsCnTask, 0, 1000);
	}

	/**
	 * Sends one switch-user event (code 1) on a worker thread when the flag is set and a network
	 * exists.
	 */
	public void hasSwitchUser() {
		boolean hasSwitchUser = sharedPreferences.getBoolean("hasSwitchUser", false);
		if (hasSwitchUser && isConnected()) {
			final String enroll_id = sharedPreferences.getString("enrollID", null);
			new Thread() {
				@Override
				public void run() {
					try {
						if (ic == null) {
							ic = new TkConnection();
						}
						int nUserEvent = 1;
						String result = ic.sandUserEvent(enroll_id, nUserEvent);
						Log.d("SwitchUserResult", result);
					} catch (TkException e) {
						e.printStackTrace();
					}
				}
			}.start();
			// The flag is cleared right after the thread starts, whatever the send returns, so
			// each flagged switch is reported at most once.
			sharedPreferences.edit().putBoolean("hasSwitchUser", false).commit();
		}
	}

	/**
	 * Runs on the Timer thread once a second. Ticks 1 to 15 check for a fused fix; tick 16, about
	 * 15 s after the start, cancels the search.
	 */
	class GPSCountTask extends TimerTask{
		@Override
		public void run() {
			GPSNotFoundCountTime++;
			Log.d("GPSNotFoundCountTime", ""+GPSNotFoundCountTime);
			// On timeout the other-MDM modes only show a toast, while the device-policy mode moves
			// on to the passive provider.
			if(GPSNotFoundCountTime>15) {

				GPSlocationNotFoundCount.cancel();
				mGoogleApiClient.disconnect();
				GPSNotFoundCountTime = 0;

				if(mdmType.equals("AirWatch") || mdmType.equals("MobileIron")) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(MainActivity.this, R.string.google_gps_fail, Toast.LENGTH_LONG).show();
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							usePASSIVE_PROVIDER();
						}
					});
				}
			}else{
				// getMyLocation touches the UI and the client, so it is posted to the UI thread;
				// the counter is reset for the next search.
				if(mGoogleApiLocation!=null){
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(MainActivity.this, R.string.get_google_location,Toast.LENGTH_LONG).show();
							getMyLocation(mGoogleApiLocation);
						}
					});
					GPSNotFoundCountTime=0;
					GPSlocationNotFoundCount.cancel();
				}
			}
		}
	}

	/**
	 * Same 15-tick window as GPSCountTask, but for passive-provider fixes. It keeps the button
	 * disabled while searching and enables it again only on the final failure.
	 */
	class GpsCnTask extends TimerTask{
		@Override
		public void run() {
			try {
				GPSNotFoundCountTime++;
				Log.d("GPSNotFoundCountTime", ""+GPSNotFoundCountTime);
				if(GPSNotFoundCountTime>15) {
					GPSlocationNotFoundCount.cancel();
					mGoogleApiClient.disconnect();
					GPSNotFoundCountTime = 0;
					runOnUiThread(new Runnable() {
						public void run() {
							imagecamerastasus.setEnabled(true);
							Toast.makeText(MainActivity.this, R.string.google_gps_fail_final, Toast.LENGTH_LONG).show();
						}
					});
				} else {
					// Posted on every tick, so the button is disabled again even if something else
					// enabled it in the meantime.
					runOnUiThread(new Runnable() {
						public void run() {
							imagecamerastasus.setEnabled(false);
						}
					});
					// A fix found here is judged on the UI thread; the button stays disabled after
					// a success in this task.
					if(CNlocation!=null){
						runOnUiThread(new Runnable() {
							public void run() {
								getMyLocation(CNlocation);
							}
						});
						GPSNotFoundCountTime=0;
						GPSlocationNotFoundCount.cancel();
					}
				}
			} catch (Exception e) {
				Log.d(TAG, "can't use");
			}
		}
	}

	/**
	 * Example: at 9:05:02 on 7 March the clock shows "03/07 09:05:02". Calendar.MONTH counts from
	 * 0, hence the plus one.
	 */
	private class TimeThread extends Thread {
		@Override
		public void run () {
			do {
				try {
					runOnUiThread(new Runnable() {
						public void run() {
							Calendar c = Calendar.getInstance();
							c.setTimeInMillis(System.currentTimeMillis());
							int mMonth = c.get(Calendar.MONTH) + 1;
							int mDay = c.get(Calendar.DAY_OF_MONTH);
							int mHour = c.get(Calendar.HOUR_OF_DAY);
							int mMinute = c.get(Calendar.MINUTE);
							int mSecond = c.get(Calendar.SECOND);
							texttimer.setText(String.format("%02d/%02d %02d:%02d:%02d",mMonth,mDay,mHour,mMinute,mSecond));
						}
					});
					// An interrupt during the sleep ends the loop; an interrupt that arrives
					// between sleeps is seen at the next sleep.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// onDestroy ends the clock
					return;
				}
			} while (true);
		}
	}
	/**********************************功能*****************************************/
	private void openLogList() {
		// The long press opens TestActivity; returning true stops a normal click from following
		// it.
		customerLogo.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				Intent intent = new Intent(MainActivity.this,TestActivity.class);
				startActivity(intent);
				return true;
			}
		});
	}

	/***********************************IT方案************************************/
	private void provisionDevice() {
		// An unenrolled device-owner install goes to Register. Any install that is not the device
		// owner on LOLLIPOP and later goes through provisionD. Below LOLLIPOP nothing happens
		// here.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS)) {
			System.out.println("This device does not support work profiles!");
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (devicePolicyManager.isDeviceOwnerApp(getPackageName())) {
				if (enroll.equalsIgnoreCase("UNENROLLED")) {
					onEnrollToServer();
				} else {
					sharedPreferences.getInt("isDPCProcess", 0);
				}
			} else {
				provisionD();
			}
		}
	}


	/**
	 * From N it asks whether managed-device provisioning is allowed. When it is, it starts
	 * provisioning and finishes this activity; otherwise, and on M and below, it falls back to
	 * server enrollment.
	 */
	private void provisionD() {
		if (this == null) {
			return;
		}
		final Intent intent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE);
		intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_LEAVE_ALL_SYSTEM_APPS_ENABLED, true);
		boolean flag;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			if(devicePolicyManager.isProvisioningAllowed(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE)){
				//请求初始化
				flag = false;
			} else{
				//请求不成功，开放功能
				onEnrollToServer();
				flag = true;
			}
		} else {
			onEnrollToServer();
			flag = true;
		}

		if (!flag) {
			//请求 - 初始化
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				// Before M the provisioning intent names the admin package; from M it names the
				// device-admin component.
				intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME,
						getApplicationContext().getPackageName());
			} else {
				intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
						new ComponentName(this, deviceAdminReceiver.class.getName()));
			}
			// Starts provisioning only when some activity can handle the intent; otherwise this
			// screen stays open.
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivityForResult(intent, REQUEST_PROVISION_MANAGED_DEVICE);
				finish();
			}
		}
	}

	/**
	 * Opens Register only while unenrolled; an enrolled device stays here.
	 */
	private void onEnrollToServer() {
		if (enroll.equalsIgnoreCase("UNENROLLED")) {
			startActivity(new Intent(this, Register.class));
		}
	}

	/**
	 * A successful provisioning result is passed on as this activity's own RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_PROVISION_MANAGED_DEVICE:
				if (resultCode == RESULT_OK) {
					setResult(RESULT_OK);
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Fetches the device policy in the background and stores it with ActivityParam. Success
	 * inflates the layout again and rebinds it, and a root flag in the result shows rootControl.
	 */
	private class getActivityParam extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			String result = null;
			try {
				if (ic == null) {
					ic = new TkConnection();
				}
				// A TkException leaves result null, and saveParamToSpf still runs with that null
				// result.
				result = ic.get("/Core/1/device/policy");
				if(!TextUtils.isEmpty(getString(R.string.register_default_server))) {
					customIsNewServer = true;
					sharedPreferences.edit().putBoolean("customIsNewServer", customIsNewServer).commit();
				}
			} catch (TkException te) {
				//网路因素无法取得, 以空结果继续
			}

			ActivityParam activityParam = new ActivityParam();
			outputParam = activityParam.saveParamToSpf(result, sharedPreferences, false);
			if(outputParam[0]){
				Log.d("check parameter","true");
			}
			return outputParam[0];
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// setContentView replaces every view, so initial, the icon and the click listener must
			// all be set up again.
			if (success) {
				setContentView(R.layout.activity_main);
				initial();
				if (sharedPreferences.getBoolean("lock", false)) {
					imagecamerastasus.setImageDrawable(getResources().getDrawable(R.drawable.lc001));
				} else {
					imagecamerastasus.setImageDrawable(getResources().getDrawable(R.drawable.lc002));
				}

				imagecamerastasus.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isControlCamera) {
							do_camera_button_click();
						} else {
							cameraFailDialog();
						}
					}
				});
			}
			//root warning
			if (outputParam[1]) {
				// Checked whether or not the parameters were saved.
				rootControl();
			}
		}
	}

	/**
	 * Other-MDM counterpart of updateData's geofence sync: it asks with mdmType, stores approval
	 * status and geofences under the same keys, and applies no lock action.
	 */
	private void getGeofenceLocation() {
		new Thread() {
			@Override
			public void run() {
				try {
					if (ic == null) {
						ic = new TkConnection();
					}
					// Any exception, including a missing key, is caught below and logged, and the
					// remaining steps are skipped.
					JSONObject jsonObject = Utils.parseJsonObject(ic.getGeofenceLocation(mdmType, false));
					Log.d("enrollStatus", jsonObject.getString("enrollStatus"));
					if("ENROLLED".equals(jsonObject.getString("enrollStatus"))) {

						if(jsonObject.has("ApplicationApprovedStatus")){
							applicationApprovedStatus = jsonObject.getString("ApplicationApprovedStatus");
							sharedPreferences.edit().putString("applicationApprovedStatus", applicationApprovedStatus).commit();
							checkMacPassword(applicationApprovedStatus);
						}

						if(jsonObject.getString("isGPSLocation").equalsIgnoreCase("true")) {
							//Get Json Array =GeoFenceLocation (have many object); and Add(write) to SharePreferences
							JSONArray geofenceLocationJsonArray = new JSONArray(jsonObject.getString("geofenceLocation"));
							sharedPreferences.edit().putString("locationnumber", geofenceLocationJsonArray.length() +"").putString("isGPSLocation", "true").commit();
							String longitude = "longitude", latitude = "latitude", radius = "radius";
							int geofenceNumber = geofenceLocationJsonArray.length();
							for (int i = 0; i < geofenceNumber; i++) {
								JSONObject geofenceLocationJsonObject = geofenceLocationJsonArray.getJSONObject(i);
								sharedPreferences.edit().putString(longitude + i, geofenceLocationJsonObject.getString("longitude"))
										.putString(latitude + i, geofenceLocationJsonObject.getString("latitude"))
										.putString(radius + i, geofenceLocationJsonObject.getString("radius")).commit();
							}
							isGPSLocation = "true";
						}

						if(jsonObject.getString("isGPSLocation").equalsIgnoreCase("false")) {
							String longitude = "longitude", latitude = "latitude", radius = "radius";
							int l = Integer.parseInt(sharedPreferences.getString("locationnumber","0"));
							//add a initial value
							for (int i = 0; i < l; i++) {
								sharedPreferences.edit().putString(longitude + i, "0")
										.putString(latitude + i, "0")
										.putString(radius + i, "0").commit();
							}
							sharedPreferences.edit().putString("locationnumber", "0")
									.putString("isGPSLocation", "false").commit();
							isGPSLocation = "false";
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Fetches the Android policy in the background and stores its polling interval, beacon flag,
	 * blacklist flag and package blacklist in preferences on the main thread.
	 */
	class AndroidPolicyTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				if (ic == null) {
					ic = new TkConnection();
				}
				// With no network the result stays null and onPostExecute does nothing.
				if (Utils.isNetworkOn()) {
					result = ic.getAndroidPolicy();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null && result.length()>0) {
				try {
					JSONObject jsonObject = Utils.parseJsonObject(result);
					if (jsonObject != null) {
						if(jsonObject.has("PollingInterval")){
							int pollingInterval = jsonObject.getInt("PollingInterval");
							sharedPreferences.edit().putInt("PollingInterval", pollingInterval).commit();
						}

						if(jsonObject.has("beaconRequired")){
							boolean beaconRequired = jsonObject.getBoolean("beaconRequired");
							sharedPreferences.edit().putBoolean("beaconRequired", beaconRequired).commit();
						}

						if(jsonObject.has("blacklistRequired")){
							blacklistRequired = jsonObject.getBoolean("blacklistRequired");
							sharedPreferences.edit().putBoolean("blacklistRequired", blacklistRequired).commit();
							// With a required blacklist but no usage access, the system
							// usage-access settings screen opens so the user can grant it.
							if(blacklistRequired == true && !isAccessGranted()) {
								Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
								startActivity(intent);
							}
							Log.d("blacklistRequired", "" + sharedPreferences.getBoolean("blacklistRequired", false));
						}

						// Example: three entries give blacklist_size 3 and keys
						// blacklist_Packagename0 to blacklist_Packagename2.
						if(jsonObject.has("Blacklist")){
							//get blacklist
							blacklist = jsonObject.getJSONArray("Blacklist");
							//store support how much list app package name
							sharedPreferences.edit().putInt("blacklist_size", blacklist.length()).commit();
							//store each list app package name
							for(int k=0; k<blacklist.length(); k++){
								sharedPreferences.edit().putString("blacklist_Packagename" + k, blacklist.get(k).toString()).commit();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/************************ KNOX && MSP ****************************/
	private void getCameraStatus(String value) {
		// Opens camera "0" so CheckCamera can learn the current camera state from the outcome. The
		// value is "lock", "unlock" or null. Callbacks run on mBackgroundHandler, or on the
		// calling thread's looper when it is null.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					return;
				}
				// Any exception from openCamera, e.g. when the camera is disabled or already in
				// use, is swallowed here.
				cameraManager.openCamera(Integer.toString(mCameraId), new CheckCamera(value), mBackgroundHandler);
			}
		} catch (Exception e) {
			//Throw on Camera Open. May be in Use by other user
		}
	}

	/**
	 * Gives camera callbacks their own looper thread. RESTRICT and DERESTRICT start it, and
	 * stopBackgroundThread ends it.
	 */
	private void startBackgroundThread() {
		mBackgroundThread = new HandlerThread("CameraBackground");
		mBackgroundThread.start();
		mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
	}

	/**
	 * quitSafely exists only from JELLY_BEAN_MR2. join waits for the looper to finish before both
	 * references are cleared.
	 */
	private void stopBackgroundThread() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			mBackgroundThread.quitSafely();
		}
		try {
			mBackgroundThread.join();
			mBackgroundThread = null;
			mBackgroundHandler = null;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs once a second on the Timer thread. Ticks 1 to 50 reopen the camera with "unlock", and
	 * tick 51 cancels the timer and resets the counter.
	 */
	class CheckCameraStatus extends TimerTask {
		@Override
		public void run() {
			checkTime++;
			if (checkTime > 50) {
				checkCameraTimer.cancel();
				checkTime = 0;
				checkCameraStatus = null;
			} else {
				getCameraStatus("unlock");
			}
		}
	}

	/**
	 * Tells the user the camera cannot be controlled on this device; it only offers to close.
	 */
	private void cameraFailDialog() {
		AlertDialog.Builder alertDialogforlockcamerafailed = new AlertDialog.Builder(this);
		alertDialogforlockcamerafailed.setTitle(R.string.warning);
		alertDialogforlockcamerafailed.setMessage(R.string.dialog_camera_fail_message);
		alertDialogforlockcamerafailed.setNegativeButton(R.string.yes, null);
		alertDialogforlockcamerafailed.show();

	}

	/**
	 * true disables the camera and false enables it, because setCameraState takes whether the
	 * camera is allowed.
	 */
	private void samsungControlCamera(boolean flag) {
		EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(getApplicationContext());
		edm.getRestrictionPolicy().setCameraState(!flag);
	}
}
