/*
 * Static helpers that take the application context from TkApplication: JSON parsing, a legacy
 * Wi-Fi/mobile connectivity check, version lookups, a permission check and a camera-control
 * decision.
 */
package tw.cydetec.geofence.util;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import org.json.JSONObject;
import org.json.JSONTokener;

import tw.cydetec.geofence.TkApplication;

public class Utils {
	
	private static final String DEBUG_TAG = "Utils";
	
	private Utils() {}
	
	/**
	 *  Parse a string containing a json object.
	 *  
	 * @param input the string to parse
	 * @return the parsed jsonobject, or {@code null} if error happen.
	 */
	public static JSONObject parseJsonObject(String input) {
		
		JSONObject json ;
		
		if (input == null) {
			Log.w( DEBUG_TAG, "null in parseJsonObject" );
			return null;
		}
		
		try {
			// nextValue returns whatever the top-level value is. A top-level array such as "[1]"
			// fails the cast, and the catch turns that into null, as it does for malformed input.
			json = (JSONObject) new JSONTokener( input ).nextValue();
		} catch ( Exception e ) {
			json = null;
		}
		
		return json;
	}
	
	/**
	 * Check if device has available internet connection
	 * 
	 * @return true if the wifi or mobile network is connected
	 */
	public static boolean isNetworkOn() {

		// Only Wi-Fi and mobile networks are considered, so a device online through any other
		// network type returns false.
		ConnectivityManager connec = (ConnectivityManager) TkApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Requires the CONNECTED detailed state, so a network that is still connecting does not
		// count.
		if ( wifi != null && wifi.isAvailable() && wifi.getDetailedState()==NetworkInfo.DetailedState.CONNECTED ) {
			return true;
		}
		
		NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if ( mobile != null && mobile.isAvailable() && mobile.getDetailedState()==NetworkInfo.DetailedState.CONNECTED ) {
			return true;
		}
		
		return false;
	}

	public static String getAppVersionName() {
		Context context = TkApplication.getAppContext();
		PackageManager pm = context.getPackageManager();
		// Stays null when the package lookup fails; the version code below falls back to 0 in the
		// same case.
		String versionName = null;
		try {
			versionName = pm.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	public static int getAppVersionCode() {
		Context context = TkApplication.getAppContext();
		PackageManager pm = context.getPackageManager();
		int versionCode = 0;
		try {
			versionCode = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * Works for any package name passed in, not just this app's own.
	 */
	public static boolean writePermission(PackageManager pm, String packgeName) {
		return pm.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE",
				packgeName) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean isControlCamera() {
		Context context = TkApplication.getAppContext();
		SharedPreferences spf = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// True if any one condition holds: stored cameraControl equals "knox" (the default when
		// the key is absent is "thinking"), API below Q, API exactly Q with version code at least
		// 2000000, or this app is device owner. The conditions are evaluated in order, so device
		// ownership is checked only last. Example: API 30, no stored key, not device owner gives
		// false.
		return spf.getString("cameraControl","thinking").equals("knox") ||
				Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
				(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && Utils.getAppVersionCode() >= 2000000) ||
				dpm.isDeviceOwnerApp(context.getPackageName());
	}
}
