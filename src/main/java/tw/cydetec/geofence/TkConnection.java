package tw.cydetec.geofence;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

import tw.cydetec.geofence.util.Utils;

/**
 * Each instance keeps its own endpoint and token, so changes through the setters affect only
 * requests that this instance builds afterwards.
 */
public class TkConnection {
   private static final String DEBUG_TAG = "TkConnection";
   /**
    * Name of the private SharedPreferences file from which the no-argument constructor reads the
    * "server" and "server_token" keys.
    */
   public static final String PREF_KEY = "data";
   public static final int HTTP_STATUS_REPO_PASSWORD_REQUIRED = 440;

   /**
    * Connect timeout of 4 * 1000 = 4000 ms, and a read timeout of 10 * 1000 = 10000 ms below. GET
    * and PUT requests get both timeouts through setRequestCommon, while POST requests set only the
    * connect timeout.
    */
   private static final int CONNECTION_TIMEOUT = 4 * 1000;
   private static final int READ_TIMEOUT = 10 * 1000;

   /**
    * Defaults come from string resources read when the instance is created, so the application
    * context must already exist. The no-argument constructor then replaces server, while port and
    * schema keep these values unless a setter changes them.
    */
   private String server = TkApplication.getAppContext().getString(R.string.register_default_server);
   private String port = TkApplication.getAppContext().getString(R.string.register_default_port);
   private String schema = TkApplication.getAppContext().getString(R.string.app_api_default_schema);

   /**
    * Paths appended after the port. SERVER_API_REGISTER is shared by several commands, which the
    * server tells apart by the cmdType field in the JSON body.
    */
   private String SERVER_API_REGISTER = "/Core/API";
   private String SERVER_API_BEACON = "/Core/1/beacon";
   private String SERVER_API_AUTH_ENROLLID = "/Core/1/auth_enrollid_v1";
   private String SERVER_API_AUTH = "/Core/1/auth";
   private String SERVER_API_ACCESSLOG = "/Core/1/access_log";
   private String SERVER_API_WIFI_LIST = "/Core/1/wifis/list";
   private String SERVER_API_DOMAIN_LIST = "/Core/1/domains/list";
   private String SERVER_API_ANDROID_POLICY = "/Core/1/android/policy";
   private String SERVER_API_DEVICE_ALERT = "/Core/1/device_alert_v1";
   private String SERVER_AE_API = "/Core/1/androidEnterprise/enroll";
   private String SERVER_AE_DEVICE_ID = "/Core/1/androidEnterprise/deviceID";
   private String SERVER_AE_COMMAND_QUEUE = "/Core/1/command_queue";
   private String SERVER_AE_POLICY = "/Core/1/androidEnterprise/policy";
   private String SERVER_FM_POLICY = "/Core/1/androidEnterprise/fullyManaged_policy";
   private String SERVER_API_NOTIFICATION = "/Core/AppMessages";
   private String SERVER_API_CHECKMESSAGES = "/Core/CheckAppMessages";
   private String SERVER_RESTRICT_LOCATION = "/Core/device/geofence";
   private String SERVER_LOCATION = "/Core/Android/Location";
   /**
    * Credential for the Authorization header. GET and PUT send "Token " followed by this value,
    * while POSTs built with header set to true send the value alone. It stays empty unless the
    * no-argument constructor loads it or code assigns it.
    */
   public String token = "";

   private String SERVER_RESTRICT_URL = "/Core/1/restrict";
   private String SERVER_DERESTRICT_URL = "/Core/1/derestrict";
   private String SERVER_CLEAR_DEVICE_OWNER_URL = "/Core/ClearDeviceOwner";


   private SharedPreferences pref;

   /**
    * A missing preference key yields "", so when no server was saved the resource default is
    * replaced by an empty host.
    */
   public TkConnection() {
      pref = TkApplication.getAppContext().getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
      server = pref.getString("server", "");
      token = pref.getString("server_token", "");
   }

   /**
    * Leaves pref null and token as "", so authenticated requests carry an empty credential until
    * token is assigned.
    */
   public TkConnection(String server) {
      this.server = server;
   }

   public void setServer(String server) {
      this.server = server;
   }

   public void setPort(String port) {
      this.port = port;
   }

   public void setSchema(String schema) {
      this.schema = schema;
   }

   /**
    * Builds a GET to schema + "://" + server + ":" + port + url, with data as query parameters
    * passed without URL-encoding (the false argument). Nothing is sent until the status or body is
    * read.
    */
   private HttpRequest prepareApiGetRequest(String url, Map<String,?> data) throws IOException {
      HttpRequest request = HttpRequest.get(schema+"://"+server+":"+port+url, data, false);
      setRequestCommon(request);
      return request;
   }

   private HttpRequest prepareApiPutRequest(String url, Map<String,?> data) throws IOException {
      HttpRequest request = HttpRequest.put(schema+"://"+server+":"+port+url, data, false);
      setRequestCommon(request);
      return request;
   }

   /**
    * Sets both timeouts, follows redirects and prefixes the token with "Token ". An empty token
    * gives the header value "Token ".
    */
   private void setRequestCommon(HttpRequest request) {
      request.readTimeout(READ_TIMEOUT).connectTimeout(CONNECTION_TIMEOUT).followRedirects(true).header("Authorization","Token "+token);
   }

   private HttpRequest prepareApiGetRequest(String url) throws IOException {
      return prepareApiGetRequest(url, null);
   }

   private HttpRequest prepareApiPostRequest(String url, boolean header, Map<String,?> data) throws HttpRequest.HttpRequestException {
      return prepareApiPostRequest(url, header, data, false);
   }
   /**
    * The URL is joined the same way as for GET, but the Authorization value has no "Token "
    * prefix, and no read timeout is set. Every caller passes null data, so no query string is
    * added and the last argument, which is HttpRequest's URL-encoding flag, has no effect.
    */
   private HttpRequest prepareApiPostRequest(String url, boolean header, Map<String,?> data, boolean gzip) throws HttpRequest.HttpRequestException {
      String REQUEST_URL = schema+"://"+server+":"+port+url;
      Log.d(DEBUG_TAG, "POST to: " + REQUEST_URL);
      HttpRequest request = null;
      // When server or port is null, no request is created and null is returned to the caller.
      if(server != null && port != null){
         request = HttpRequest.post(REQUEST_URL, data, gzip).followRedirects(true).connectTimeout(CONNECTION_TIMEOUT);
         if(header) {
            request.header("Authorization", token);
         }
      }
      return request;
   }

   /**
    * Reading code() completes the request and waits for the status line. Any status other than the
    * required one throws. A null reason phrase gives the shared networkException; otherwise a new
    * TkException carries both values, for example 404 with "Not Found".
    */
   private void checkRequestResponseStatus(HttpRequest request, int requiredResponseCode) throws TkException {
      if (request.code() != requiredResponseCode) {
         Log.d(DEBUG_TAG, "HTTP request failed : " + request.url() + ", " + request.code() + ", " + request.message());
         if (request.message() == null) {
            throw TkException.networkException;
         } else {
            throw new TkException(request.code(), request.message());
         }
      }
   }

   /**
    * HttpRequestException wraps the underlying IOException as its cause. A failed TLS handshake
    * maps to sslException, and every other cause maps to networkException.
    */
   private TkException getTkExceptionFromHttpRequestException(HttpRequest.HttpRequestException e) {
      if(e.getCause() instanceof SSLHandshakeException) {
         return TkException.sslException;
      } else {
         return TkException.networkException;
      }
   }

   /**
    * The catch order matters. A TkException from the status check passes through unchanged, the
    * unchecked HttpRequestException is mapped by its cause, and a checked IOException from setup
    * or decoding becomes networkException.
    */
   public String get(String url) throws TkException {
      try {
         HttpRequest request = prepareApiGetRequest(url);
         checkRequestResponseStatus(request, HttpURLConnection.HTTP_OK);
         return new String(request.bytes(), "UTF-8");
      } catch (TkException e) {
         throw e;
      } catch (HttpRequest.HttpRequestException e) {
         throw getTkExceptionFromHttpRequestException(e);
      } catch (IOException e) {
         e.printStackTrace();
         throw TkException.networkException;
      }
   }
   /**
    * Makes at most two attempts. Any exception from the first triggers one more call, and the
    * second call's TkException reaches the caller. For example, a timeout followed by a 200
    * returns the second body.
    */
   public String register(String Domain,String userName,String password,String wifimac) throws TkException{

      try { return realRegister(Domain, userName, password, wifimac);}catch (Exception e)
      {return realRegister(Domain, userName, password, wifimac);} //try another time when there is a first trial failed
   }

   /**
    * Enrollment on the register path with cmdType EFencingEnrollment and a nested status object
    * holding enrollStatus ENROLLED. No Authorization header is sent.
    */
   public String realRegister(String Domain,String userName,String password,String wifimac) throws TkException{
      HttpRequest request =  prepareApiPostRequest(SERVER_API_REGISTER,false,null);
      String MY_UDID =android.os.Build.SERIAL;
      String MY_DEVICE_TYPE =android.os.Build.MODEL;
      String MY_OS = Build.MANUFACTURER+"_"+MY_DEVICE_TYPE;
      String MY_DEVICE_ID = Settings.Secure.getString(TkApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
      JSONObject json = new JSONObject();
      JSONObject JEnrollStatus = new JSONObject();
      // When the build serial equals either listed value, ANDROID_ID is used as the UDID instead,
      // so UDID and deviceID then carry the same value. The same substitution is repeated in the
      // methods below.
      if(MY_UDID.equalsIgnoreCase("0123456789ABCDEF")|| MY_UDID.equalsIgnoreCase("unknown")){MY_UDID = MY_DEVICE_ID;}
      try {
            json.put("user",Domain+"\\"+userName);
            json.put("password",password);
            json.put("OS","Android");
            json.put("device_model",MY_OS);
            json.put("UDID",MY_UDID);
            json.put("deviceID",MY_DEVICE_ID);
            json.put("WiFiMAC",wifimac);
            JEnrollStatus.put("enrollStatus","ENROLLED");
            json.put("status",JEnrollStatus);
            json.put("cmdType","EFencingEnrollment");

      } catch (JSONException e) {
            // A JSONException is only logged, and the request still goes out with whatever fields
            // were put before the failure.
            e.printStackTrace();}
      try{
            request.send(json.toString().getBytes());
            // Any failure in this block, including a non-200 status, is reported as
            // networkException, so callers cannot tell a rejected request from a network error.
            checkRequestResponseStatus(request,HttpURLConnection.HTTP_OK);
            return new String(request.bytes(),"UTF-8");

      } catch (Exception e) { e.printStackTrace(); throw TkException.networkException;}

   }
   /**
    * Posts a Restriction command with action RESTRICT for enrollID to the register path.
    * derestrict_v0 below differs only in the action DERESTRICT. isLocal is the string "true", not
    * a JSON boolean.
    */
   public String restrict_v0(String enrollID)  throws TkException{
      HttpRequest request =  prepareApiPostRequest(SERVER_API_REGISTER,false,null);
      String MY_UDID =android.os.Build.SERIAL;
      String MY_DEVICE_TYPE =android.os.Build.MODEL;
      String MY_OS = Build.MANUFACTURER+"_"+MY_DEVICE_TYPE;
      String MY_DEVICE_ID = Settings.Secure.getString(TkApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
      JSONObject json = new JSONObject();
      if(MY_UDID.equalsIgnoreCase("0123456789ABCDEF")|| MY_UDID.equalsIgnoreCase("unknown")){MY_UDID = MY_DEVICE_ID;}
      JSONObject reason = new JSONObject();
      try {
         json.put("enroll_id",enrollID);
         json.put("isLocal","true");
         reason.put("action","RESTRICT");
         json.put("restriction",reason);
         json.put("cmdType","Restriction");
         json.put("OS","Android");
         json.put("device_model",MY_OS);
         json.put("UDID",MY_UDID);
         json.put("deviceID",MY_DEVICE_ID);


      } catch (JSONException e) {
         e.printStackTrace();}
      Log.d("restrict post to:",request.url().toString());
      try{
         request.send(json.toString().getBytes());
         checkRequestResponseStatus(request,HttpURLConnection.HTTP_OK);
         return new String(request.bytes(),"UTF-8");

      } catch (Exception e) { e.printStackTrace(); throw TkException.networkException;}

   }
   public String derestrict_v0(String enrollID)  throws TkException{
      HttpRequest request =  prepareApiPostRequest(SERVER_API_REGISTER,false,null);
      String MY_UDID =android.os.Build.SERIAL;
      String MY_DEVICE_TYPE =android.os.Build.MODEL;
      String MY_OS = Build.MANUFACTURER+"_"+MY_DEVICE_TYPE;
      String MY_DEVICE_ID = Settings.Secure.getString(TkApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
      JSONObject json = new JSONObject();
      if(MY_UDID.equalsIgnoreCase("0123456789ABCDEF")|| MY_UDID.equalsIgnoreCase("unknown")){MY_UDID = MY_DEVICE_ID;}
      JSONObject reason = new JSONObject();
      try {
         json.put("enroll_id",enrollID);
         json.put("isLocal","true");
         reason.put("action","DERESTRICT");
         json.put("restriction",reason);
         json.put("cmdType","Restriction");
         json.put("OS","Android");
         json.put("device_model",MY_OS);
         json.put("UDID",MY_UDID);
         json.put("deviceID",MY_DEVICE_ID);


      } catch (JSONException e) {
         e.printStackTrace();}
      Log.d("derestrict post to:",request.url().toString());
      try{
         request.send(json.toString().getBytes());
         checkRequestResponseStatus(request,HttpURLConnection.HTTP_OK);
         return new String(request.bytes(),"UTF-8");

      } catch (Exception e) { e.printStackTrace(); throw TkException.networkException;}

   }
   /**
    * Same Restriction command, but the caller supplies the action, and the timestamp is placed
    * inside the nested restriction object as the given string.
    */
   public String sendEventRecode_v0(String enrollID,String action,String timestamp) throws TkException{
      HttpRequest request =  prepareApiPostRequest(SERVER_API_REGISTER,false,null);
      String MY_UDID =android.os.Build.SERIAL;
      String MY_DEVICE_TYPE =android.os.Build.MODEL;
      String MY_OS = Build.MANUFACTURER+"_"+MY_DEVICE_TYPE;
      String MY_DEVICE_ID = Settings.Secure.getString(TkApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
      JSONObject json = new JSONObject();
      if(MY_UDID.equalsIgnoreCase("0123456789ABCDEF")|| MY_UDID.equalsIgnoreCase("unknown")){MY_UDID = MY_DEVICE_ID;}
      JSONObject reason = new JSONObject();
      try {
         json.put("enroll_id",enrollID);
         json.put("isLocal","true");
         reason.put("action",action);
         reason.put("access_timestamp_epoch",timestamp);
         json.put("restriction",reason);
         json.put("cmdType","Restriction");
         json.put("OS","Android");
         json.put("device_model",MY_OS);
         json.put("UDID",MY_UDID);
         json.put("deviceID",MY_DEVICE_ID);


      } catch (JSONException e) {
         e.printStackTrace();}
      Log.d("derestrict post to:",request.url().toString());
      try{
         request.send(json.toString().getBytes());
         checkRequestResponseStatus(request,HttpURLConnection.HTTP_OK);
         return new String(request.bytes(),"UTF-8");

      } catch (Exception e) { e.printStackTrace(); throw TkException.networkException;}

   }
   /**
    * Retire report with cmdType DeviceRetire. Unlike the Restriction methods, the timestamp and
    * display name sit at the top level of the body rather than in a nested object.
    */
   public String sendRetireEventRecode_v0(String enrollID,String timestamp,String dispayName) throws TkException{
      HttpRequest request =  prepareApiPostRequest(SERVER_API_REGISTER,false,null);
      String MY_UDID =android.os.Build.SERIAL;
      String MY_DEVICE_TYPE =android.os.Build.MODEL;
      String MY_OS = Build.MANUFACTURER+"_"+MY_DEVICE_TYPE;
      String MY_DEVICE_ID = Settings.Secure.getString(TkApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
      JSONObject json = new JSONObject();
      if(MY_UDID.equalsIgnoreCase("0123456789ABCDEF")|| MY_UDID.equalsIgnoreCase("unknown")){MY_UDID = MY_DEVICE_ID;}
      JSONObject reason = new JSONObject();
      try {
         json.put("displayname",dispayName);
         json.put("enroll_id",enrollID);
         json.put("isLocal","true");
         json.put("access_timestamp_epoch",timestamp);
         json.put("cmdType","DeviceRetire");
         json.put("OS","Android");
         json.put("device_model",MY_OS);
         json.put("UDID",MY_UDID);
         json.put("deviceID",MY_DEVICE_ID);


      } catch (JSONException e) {
         e.printStackTrace();}
      Log.d("derestrict post to:",request.url().toString());
      try{
         request.send(json.toString().getBytes());
         checkRequestResponseStatus(request,HttpURLConnection.HTTP_OK);
         return new String(request.bytes(),"UTF-8");

      } catch (Exception e) { e.printStackTrace(); throw TkException.networkException;}

   }

   /**
    * Unauthenticated POST whose body holds only enroll_id.
    */
   public String getAccessLog_v1(String enroll_id) throws TkException{
      HttpRequest request = prepareApiPostRequest(SERVER_API_ACCESSLOG,false,null);
      JSONObject json = new JSONObject();
      try {
         json.put("enroll_id",enroll_id);
      } catch (JSONException e) {
         e.printStackTrace();
      }
      try{
         request.send(json.toString().getBytes());
         checkRequestResponseStatus(request, HttpURLConnection.HTTP_OK);
         return new String(request.bytes(), "UTF-8");
      } catch (Exception e) {
         e.printStackTrace();
         throw TkException.networkException;
      }
   }

   /**
    * The body carries the OS release, the app version, manufacturer_model under the key
    * "Device_model" with a capital D, and enroll_id. The raw response is returned; this method
    * does not set the token field.
    */
   public String getToken_v1(String enroll_id) throws TkException{
      HttpRequest request = prepareApiPostRequest(SERVER_API_AUTH_ENROLLID,false,null);
      String MY_UDID =android.os.Build.SERIAL;
      String MY_DEVICE_TYPE =android.os.Build.MODEL;
      String MY_OS = Build.MANUFACTURER+"_"+MY_DEVICE_TYPE;
      String MY_DEVICE_ID = Settings.Secure.getString(TkApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
      JSONObject json = new JSONObject();
      if(MY_UDID.equalsIgnoreCase("0123456789ABCDEF")|| MY_UDID.equalsIgnoreCase("unknown")){MY_UDID = MY_DEVICE_ID;}
      try {
         json.put("platform_version",Build.VERSION.RELEASE);
         json.put("client_version", Utils.getAppVersionName());
         json.put("Device_model",MY_OS);
         json.put("enroll_id",enroll_id);
      } catch (JSONException e) {
         e.printStackTrace();
      }
      try{
         request.send(json.toString().getBytes());
         checkRequestResponseStatus(request, HttpURLConnection.HTTP_OK);
         return new String(request.bytes(), "UTF-8");
      } catch (Exception e) {
         e.printStackTrace();
         throw TkException.networkException;
      }
   }

   /**
    * Reports a Bluetooth device's name and MAC address. As the code maps them, "udid" carries
    * ANDROID_ID and "device_id" carries the erWifiAP argument. A device with a null name drops
    * beacon_name, because Android's JSONObject.put removes a key whose value is null.
    */
   public String sendBeaconRecord_v0(String erWifiAP, BluetoothDevice beacon) throws TkException{
      HttpRequest request =  prepareApiPostRequest(SERVER_API_BEACON,false,null);
      String MY_UDID =android.os.Build.SERIAL;
      String MY_DEVICE_TYPE =android.os.Build.MODEL;
      String MY_OS = Build.MANUFACTURER+"_"+MY_DEVICE_TYPE;
      String MY_DEVICE_ID = Settings.Secure.getString(TkApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
      JSONObject json = new JSONObject();
      if(MY_UDID.equalsIgnoreCase("0123456789ABCDEF")|| MY_UDID.equalsIgnoreCase("unknown")){MY_UDID = MY_DEVICE_ID;}
      try {
         json.put("beacon_name",beacon.getName());
         json.put("beacon_mac",beacon.getAddress());
         json.put("os_platform","Android");
         json.put("device_model",MY_OS);
         json.put("udid",MY_DEVICE_ID);
         json.put("device_id",erWifiAP);
      } catch (JSONException e) {
         e.printStackTrace();
      }
      try{
         request.send(json.toString().getBytes());
         checkRequestResponseStatus(request, HttpURLConnection.HTTP_OK);
         return new String(request.bytes(), "UTF-8");
      } catch (Exception e) {
         e.printStackTrace();
         throw TkException.networkException;
      }
   }

   /**
    * Sends an empty POST, which checkRequestResponseStatus triggers. A status TkException passes
    * through, and all other failures, TLS ones included, become networkException.
    */
   public String getAndroidPolicy() throws TkException{
      try {
         HttpRequest request = prepareApiPostRequest(SERVER_API_ANDROID_POLICY,false,null);
         checkRequestResponseStatus(request, HttpURLConnection.HTTP_OK);
         return new String(request.bytes(), "UTF-8");
      } catch (TkException e) {
         throw e;
      } catch (HttpRequest.HttpRequestException e) {
         throw TkException.networkException;
      } catch (Exception e) {
         e.printStackTrace();
         throw TkException.networkException;
      }
   }
   /**
    * Sends CheckDeviceEnrollStatus without an enrollID, messaging token or OS version. A handshake
    * failure is reported as sslException rather than networkException.
    */
   public String getWifiPolicy() throws TkException{
      try {
         HttpRequest request = prepareApiPostRequest(SERVER_API_REGISTER,false,null);
         JSONObject json = new JSONObject();
         try {
            json.put("cmdType","CheckDeviceEnrollStatus");
            json.put("mdmType","EFence");
            json.put("applicationVersion",Utils.getAppVersionName());

         } catch (JSONException e) {
            e.printStackTrace();
         }
         request.send(json.toString().getBytes());
         checkRequestResponseStatus(request, HttpURLConnection.HTTP_OK);
         return new String(request.bytes(), "UTF-8");
      } catch (TkException e) {
         throw e;
      } catch (HttpRequest.HttpRequestException e) {
         throw getTkExceptionFromHttpRequestException(e);
      } catch (Exception e) {
         e.printStackTrace();
         throw TkException.networkException;
      }
   }
   /**
    * Enrollment status check for enrollID that also reports the app version, OS release and the
    * phoneManaged flag from Utils.isControlCamera().
    */
   public String CheckDeviceEnrollStatus_v0(String enrollID, boolean supportGCM) throws TkException{
      try {
         HttpRequest request = prepareApiPostRequest(SERVER_API_REGISTER,false,null);
         JSONObject json = new JSONObject();
         try {
            json.put("enrollID",enrollID);
            json.put("cmdType","CheckDeviceEnrollStatus");
            json.put("mdmType","EFence");
            if (!supportGCM) {
               // Only when supportGCM is false. A null token from getToken() removes the key, so
               // the body then lacks deviceFCMtoken.
               json.put("deviceFCMtoken", FirebaseInstanceId.getInstance().getToken());
            }
            json.put("applicationVersion",Utils.getAppVersionName());
            json.put("OSVersion", Build.VERSION.RELEASE);
            json.put("phoneManaged", Utils.isControlCamera());

         } catch (JSONException e) {
            e.printStackTrace();
         }
         request.send(json.toString().getBytes());
         checkRequestResponseStatus(request, HttpURLConnection.HTTP_OK);
         return new String(request.bytes(), "UTF-8");
      } catch (TkException e) {
         throw e;
      } catch (HttpRequest.HttpRequestException e) {
         throw getTkExceptionFromHttpRequestException(e);
      } catch (Exception e) {
         e.printStackTrace();
         throw TkException.networkException;
      }
   }
   /**
    * Posts a caller-supplied messaging token for enrollID; unlike the status checks, no Firebase
    * lookup happens here.
    */
   public String updateFCMtoken(String enrollID,String fcmToken) throws TkException{
      try {
         HttpRequest request = prepareApiPostRequest(SERVER_API_REGISTER,false,null);
         JSONObject json = new JSONObject();
         try {
            json.put("enrollID",enrollID);
            json.put("cmdType","UpdateFCMtoken");
            json.put("deviceFCMtoken", fcmToken);

         } catch (JSONException e) {
            e.printStackTrace();
         }
         request.send(json.toString().getBytes());
         checkRequestResponseStatus(request, HttpURLConnection.HTTP_OK);
         return new String(request.bytes(), "UTF-8");
      } catch (TkException e) {
         throw e;
      } catch (HttpRequest.HttpRequestException e) {
         throw getTkExceptionFromHttpRequestException(e);
      } catch (Exception e) {
         e.printStackTrace();
         throw TkException.networkException;
      }
   }
   /**
    * An eventType of 1 sends SwitchUser and 2 sends UnableManage. Any other value, such as 0,
    * omits event and posts only enroll_id and os_platform.
    */
   public String sandUserEvent(String enroll_id,int eventType) throws TkException{
      HttpRequest request = prepareApiPostRequest(SERVER_API_DEVICE_ALERT,false,null);
      JSONObject json = new JSONObject();
      try {
         json.put("enroll_id",enroll_id);
         json.put("os_platform","Android");
         switch (eventType) {
            case 1:
               json.put("event", "SwitchUser");
               break;
            case 2:
               json.put("event", "UnableManage");
               break;
            default:
               break;
         }
       } catch (JSONException e) {
         e.printStackTrace();
      }
      try{
         request.send(json.toString().getBytes());
         checkRequestResponseStatus(request, HttpURLConnection.HTTP_OK);
         return new String(request.bytes(), "UTF-8");
      } catch (Exception e) {
         e.printStackTrace();
         throw TkException.networkException;
      }
   }
   //Android Enterprise Server
   public String getAEToken(String Domain,String userName) throws Exception {
      // These methods declare Exception and catch nothing, so JSON errors, network errors and
      // status TkExceptions reach the caller unchanged.
      HttpRequest request = prepareApiPostRequest(SERVER_AE_API, false, null);
      JSONObject json = new JSONObject();
      json.put("account", Domain + "\\" + userName);
      request.send(json.toString().getBytes());
      checkRequestResponseStatus(request, HttpURLConnection.HTTP_OK);
      return new String(request.bytes(), "UTF-8");
   }
   public String sandDeviceId(String deviceId) throws Exception {
      // The first request built with header set to true, so token must already hold the
      // credential, for example one loaded by the no-argument constructor.
      HttpRequest request = prepareApiPostRequest(SERVER_AE_DEVICE_ID, true, null);
      JSONObject json = new JSONObject();
      json.put("deviceID", deviceId);
      request.send(json.toString().getBytes());
      checkRequestResponseStatus(request, HttpURLConnection.HTTP_OK);
      return new String(request.bytes(), "UTF-8");
   }
    public String queueCommand() throws Exception {
       // Authenticated empty POST; reading the status inside checkRequestResponseStatus sends it.
       HttpRequest request = prepareApiPostRequest(SERVER_AE_COMMAND_QUEUE, true, null);
       checkRequestResponseStatus(request, HttpURLConnection.HTTP_OK);
       return new String(request.bytes(), "UTF-8");
    }
   public String getAEPolicy() throws Exception {
      // Same authenticated empty POST as queueCommand, differing only in path; getFullyManaged
      // below follows the same pattern.
      HttpRequest request = prepareApiPostRequest(SERVER_AE_POLICY,true,null);
      checkRequestResponseStatus(request, HttpURLConnection.HTTP_OK);
      return new String(request.bytes(), "UTF-8");
   }

   public String getFullyManaged() throws Exception {
      HttpRequest request = prepareApiPostRequest(SERVER_FM_POLICY,true,null);
      checkRequestResponseStatus(request, HttpURLConnection.HTTP_OK);
      return new String(request.bytes(), "UTF-8");
   }

    public String getRestrictLocation() throws Exception {
      // The request is built outside the try. The status check and body read inside it turn any
      // failure into networkException, even though the method declares Exception.
      HttpRequest request = prepareApiPostRequest(SERVER_RESTRICT_LOCATION,true,null);
      try {
         checkRequestResponseStatus(request, HttpURLConnection.HTTP_OK);
         return new String(request.bytes(), "UTF-8");
      } catch (Exception e) {
         e.printStackTrace();;
         throw TkException.networkException;
      }
   }
   public String sendLocation(String type, String latitude, String longitude, String timestamp, String distance, boolean alert) throws Exception {
      // Authenticated location report. Coordinates, distance and timestamp are sent as the given
      // strings, while alert becomes a JSON boolean.
      HttpRequest request =  prepareApiPostRequest(SERVER_LOCATION,true,null);
      JSONObject json = new JSONObject();
      try {
         json.put("latitude",latitude);
         json.put("longitude",longitude);
         json.put("type",type);
         json.put("distance",distance);
         json.put("alert",alert);
         json.put("locationDatetimeStamp",timestamp);
      } catch (JSONException e) {
         e.printStackTrace();
      }
      try{
         request.send(json.toString().getBytes());
         checkRequestResponseStatus(request,HttpURLConnection.HTTP_OK);
         return new String(request.bytes(),"UTF-8");

      } catch (Exception e) { e.printStackTrace(); throw TkException.networkException; }
   }
   public String getNotification(String enroll_id) throws TkException{
      // getNotification and getCheckMessage below send identical unauthenticated bodies and differ
      // only in path.
      HttpRequest request = prepareApiPostRequest(SERVER_API_NOTIFICATION,false,null);
      JSONObject json = new JSONObject();
      try {
         json.put("enroll_id", enroll_id);
         json.put("OS","Android");
         json.put("mdmType","EFence");
      } catch (JSONException e) {
         e.printStackTrace();
      }
      try{
         request.send(json.toString().getBytes());
         checkRequestResponseStatus(request, HttpURLConnection.HTTP_OK);
         return new String(request.bytes(), "UTF-8");
      } catch (Exception e) {
         e.printStackTrace();
         throw TkException.networkException;
      }

   }
   public String getCheckMessage(String enroll_id) throws TkException{
      HttpRequest request = prepareApiPostRequest(SERVER_API_CHECKMESSAGES,false,null);
      JSONObject json = new JSONObject();
      try {
         json.put("enroll_id", enroll_id);
         json.put("OS","Android");
         json.put("mdmType","EFence");
      } catch (JSONException e) {
         e.printStackTrace();
      }
      try{
         request.send(json.toString().getBytes());
         checkRequestResponseStatus(request, HttpURLConnection.HTTP_OK);
         return new String(request.bytes(), "UTF-8");
      } catch (Exception e) {
         e.printStackTrace();
         throw TkException.networkException;
      }
   }

   public String restrictOtherMDM(String mdmType, String userId)  throws TkException{
      // Authenticated POST of mdmType and user_id to the restrict path. deRestrictOtherMDM below
      // sends the same body to the derestrict path.
      HttpRequest request = prepareApiPostRequest(SERVER_RESTRICT_URL,true,null);
      JSONObject json = new JSONObject();
      try{
         json.put("mdmType", mdmType);
         json.put("user_id", userId);
      } catch (JSONException e){
         e.printStackTrace();
      }
      try{
         request.send(json.toString().getBytes());
         checkRequestResponseStatus(request, HttpURLConnection.HTTP_OK);
         return new String(request.bytes(), "UTF-8");
      } catch (Exception e) {
         e.printStackTrace();
         throw TkException.networkException;
      }
   }

    public String deRestrictOtherMDM(String mdmType, String userId)  throws TkException{
    HttpRequest request = prepareApiPostRequest(SERVER_DERESTRICT_URL,true,null);
    JSONObject json = new JSONObject();
    try{
     json.put("mdmType", mdmType);
     json.put("user_id", userId);
   } catch (JSONException e){
     e.printStackTrace();
   }
   try{
     request.send(json.toString().getBytes());
     checkRequestResponseStatus(request, HttpURLConnection.HTTP_OK);
     return new String(request.bytes(), "UTF-8");
   } catch (Exception e) {
     e.printStackTrace();
     throw TkException.networkException;
   }
  }
  /**
   * Same cmdType CheckDeviceEnrollStatus on the register path, but the caller supplies mdmType,
   * and "Android" is sent as OS. The single catch turns every failure, status and TLS errors
   * included, into networkException.
   */
  public String getGeofenceLocation(String mdmType, boolean supportGCM) throws TkException{
    try {
      HttpRequest request = prepareApiPostRequest(SERVER_API_REGISTER,false,null);
      JSONObject json = new JSONObject();
      try {
        json.put("cmdType","CheckDeviceEnrollStatus");
        json.put("mdmType",mdmType);
        json.put("OS","Android");
        if (!supportGCM) {
          json.put("deviceFCMtoken", FirebaseInstanceId.getInstance().getToken());
        }

      } catch (JSONException e) {
        e.printStackTrace();
      }
      request.send(json.toString().getBytes());
      checkRequestResponseStatus(request, HttpURLConnection.HTTP_OK);
      return new String(request.bytes(), "UTF-8");
    } catch (Exception e) {
      e.printStackTrace();
      throw TkException.networkException;
    }
  }
  public String clearDeviceOwner(String oTP) throws TkException{
    // Authenticated POST that sends oTP under the key "password" together with the action
    // "authenticate".
    HttpRequest request = prepareApiPostRequest(SERVER_CLEAR_DEVICE_OWNER_URL,true,null);
    JSONObject json = new JSONObject();
    try{
      json.put("action", "authenticate");
      json.put("password", oTP);

   } catch (JSONException e){
      e.printStackTrace();
   }
   try{
     request.send(json.toString().getBytes());
     checkRequestResponseStatus(request, HttpURLConnection.HTTP_OK);
      return new String(request.bytes(), "UTF-8");
    } catch (Exception e) {
      e.printStackTrace();
      throw TkException.networkException;
    }
  }
}
