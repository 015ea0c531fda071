// Stand-in for the Core management server (a server that commands other machines, not rebuilt
// here). A plain HTTPS server on com.sun.net.httpserver that answers the requests the app makes,
// in the shapes its code parses, from the state of a JSON data file (see core-data.json beside
// it). It keeps every request it gets, for runs and tests to read.
//
// Run alone: java core.CoreServer DATA.json, with -Dcore.port (default 8443, the app's
// register_default_port) and -Dcore.keystore (default target/core.jks, made by keytool in
// build/prepare.sh; password changeit).
package core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CoreServer {

    /** One request as the server got it. */
    public static class Request {
        public final String method, path, query, authorization, body;

        Request(String method, String path, String query, String authorization, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.authorization = authorization;
            this.body = body;
        }

        public JsonObject json() {
            return JsonParser.parseString(body).getAsJsonObject();
        }
    }

    /** An enrolled phone. */
    static class Device {
        String enrollID, user, token, action = "DERESTRICT";
        boolean retired;
        final JsonArray accessLog = new JsonArray();
    }

    private final File dataFile;
    private final HttpsServer server;
    private JsonObject data;
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Set<String> messagesRead = new HashSet<>();
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

    public CoreServer(File dataFile, int port, File keystore, char[] password) throws Exception {
        this.dataFile = dataFile;
        reset();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, password);
        // the JDK's own TLS, whatever provider the host installed first
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Robolectric puts Conscrypt first among the security providers, and the JDK's TLS can't
        // read the EC parameters through it: the JDK's TLS sets itself up once, here, without it.
        Provider first = Security.getProviders()[0];
        boolean conscrypt = first.getName().equals("Conscrypt");
        if (conscrypt) {
            Security.removeProvider(first.getName());
        }
        try {
            ssl.createSSLEngine();
        } finally {
            if (conscrypt) {
                Security.insertProviderAt(first, 1);
            }
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/Core/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("core.port", "8443"));
        new CoreServer(new File(args[0]), port,
                new File(System.getProperty("core.keystore", "target/core.jks")), "changeit".toCharArray());
        System.out.println("Core stand-in on https://localhost:" + port);
    }

    /** Reads the data file again and forgets the phones, the requests and the read messages. */
    public synchronized void reset() throws Exception {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        devices.clear();
        messagesRead.clear();
        requests.clear();
    }

    public void stop() {
        server.stop(0);
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The data that the server answers from; a run may change it. */
    public JsonObject data() {
        return data;
    }

    private void handle(HttpExchange exchange) {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            Request request = new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getQuery(),
                    exchange.getRequestHeaders().getFirst("Authorization"), body);
            requests.add(request);
            if (path.equals("/Core/images/device_logo.png")) {
                send(exchange, 200, "image/png", Files.readAllBytes(new File(dataFile.getParentFile(), data.get("logo").getAsString()).toPath()));
                return;
            }
            Object answer;
            synchronized (this) {
                answer = answer(request);
            }
            if (answer instanceof Integer) {
                send(exchange, (Integer) answer, "text/plain", "refused".getBytes(StandardCharsets.UTF_8));
            } else if (answer instanceof String) {
                send(exchange, 200, "text/html; charset=utf-8", ((String) answer).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
    }

    /** The JSON answer to a request, a page (a String), or an HTTP status to refuse it with. */
    private Object answer(Request request) {
        switch (request.path) {
            case "/Core/API":
                return api(request.json());
            case "/Core/about.html":
                return "<html><body>" + string(data, "aboutPage") + "</body></html>";
            case "/Core/app/DataReport.jsp": {
                Device device = devices.get(request.query == null ? null : request.query.replace("enrollId=", ""));
                if (device == null) {
                    return 404;
                }
                StringBuilder page = new StringBuilder("<html><body><h1>" + device.enrollID + "</h1><table>");
                for (JsonElement entry : device.accessLog) {
                    page.append("<tr><td>").append(string(entry.getAsJsonObject(), "access_datetime"))
                            .append("</td><td>").append(string(entry.getAsJsonObject(), "access_action")).append("</td></tr>");
                }
                return page.append("</table></body></html>").toString();
            }
            case "/Core/1/device/policy":
                return data.get("devicePolicy");
            case "/Core/1/android/policy":
                return data.get("androidPolicy");
            case "/Core/app/check_update.jsp":
                JsonObject update = new JsonObject();
                update.addProperty("versionCode", data.get("latestVersionCode").getAsInt());
                return update;
            case "/Core/1/access_log": {
                Device device = devices.get(string(request.json(), "enroll_id"));
                JsonObject log = new JsonObject();
                log.add("access_log", device == null ? new JsonArray() : device.accessLog);
                return log;
            }
            case "/Core/AppMessages": {
                messagesRead.add(string(request.json(), "enroll_id"));
                JsonObject messages = new JsonObject();
                messages.add("notifications", data.get("messages"));
                return messages;
            }
            case "/Core/CheckAppMessages": {
                JsonObject check = new JsonObject();
                check.addProperty("isNewMessage", data.getAsJsonArray("messages").size() > 0
                        && !messagesRead.contains(string(request.json(), "enroll_id")));
                return check;
            }
            case "/Core/1/device_alert_v1":
                return result(devices.containsKey(string(request.json(), "enroll_id")) ? "OK" : "FAIL");
            case "/Core/1/androidEnterprise/enroll": {
                JsonObject user = user(string(request.json(), "account"));
                if (user == null || !user.has("aeToken")) {
                    return result("FAIL");
                }
                JsonObject token = result("OK");
                token.add("token", user.get("aeToken"));
                return token;
            }
            case "/Core/1/androidEnterprise/deviceID":
                return byToken(request) == null ? (Object) 401 : result("RESULT_OK");
            case "/Core/1/androidEnterprise/policy":
                return byToken(request) == null ? (Object) 401 : data.get("aePolicy");
            case "/Core/1/androidEnterprise/fullyManaged_policy":
                return byToken(request) == null ? (Object) 401 : data.get("fullyManagedPolicy");
            case "/Core/1/command_queue": {
                if (byToken(request) == null) {
                    return 401;
                }
                JsonObject queue = result("RESULT_OK");
                queue.add("queue", data.remove("commandQueue"));
                data.add("commandQueue", new JsonArray());
                return queue;
            }
            case "/Core/1/restrict":
            case "/Core/1/derestrict": {
                if (!data.get("mdmToken").getAsString().equals(request.authorization)) {
                    return 401;
                }
                JsonObject done = result("OK");
                done.addProperty("token", UUID.randomUUID().toString());
                return done;
            }
            default:
                return 404;
        }
    }

    /** /Core/API, by cmdType. */
    private JsonObject api(JsonObject body) {
        switch (string(body, "cmdType")) {
            case "EFencingEnrollment":
                return enroll(body);
            case "Restriction": {
                Device device = devices.get(string(body, "enroll_id"));
                if (device == null || device.retired) {
                    return result("FAIL");
                }
                JsonObject restriction = body.getAsJsonObject("restriction");
                device.action = string(restriction, "action");
                String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                JsonObject entry = new JsonObject();
                entry.addProperty("log_datetime", now);
                entry.addProperty("access_datetime", now);
                entry.addProperty("access_action", device.action);
                entry.addProperty("applied_status", "applied");
                // 2: asked for on the phone, 3: set by the server
                entry.addProperty("source", "true".equals(string(body, "isLocal")) ? 2 : 3);
                device.accessLog.add(entry);
                return result("OK");
            }
            case "CheckDeviceEnrollStatus":
                return status(body.has("enrollID") ? devices.get(string(body, "enrollID")) : null, body.has("enrollID"));
            case "DeviceRetire": {
                Device device = devices.get(string(body, "enroll_id"));
                if (device == null) {
                    return result("FAIL");
                }
                device.retired = true;
                return result("OK");
            }
            case "UpdateFCMtoken":
                return result(devices.containsKey(string(body, "enrollID")) ? "OK" : "FAIL");
            default:
                return result("FAIL");
        }
    }

    private JsonObject enroll(JsonObject body) {
        JsonObject user = user(string(body, "user"));
        if (user == null || !string(user, "password").equals(string(body, "password"))) {
            JsonObject fail = result("FAIL");
            fail.addProperty("errorCode", 101);
            return fail;
        }
        String name = string(user, "name");
        int count = 0;
        for (Device device : devices.values()) {
            if (device.user.equals(name) && !device.retired) {
                count++;
            }
        }
        if (count >= data.get("maxDevices").getAsInt()) {
            JsonObject fail = result("FAIL");
            fail.addProperty("errorCode", 100);
            return fail;
        }
        Device device = new Device();
        device.enrollID = "E" + (devices.size() + 1);
        device.user = name;
        device.token = UUID.randomUUID().toString();
        devices.put(device.enrollID, device);

        JsonObject ok = result("OK");
        ok.addProperty("token", device.token);
        ok.addProperty("androidEnterprise", flag(user, "androidEnterprise"));
        ok.addProperty("displayName", string(user, "displayName"));
        JsonObject status = new JsonObject();
        status.addProperty("enrollStatus", "ENROLLED");
        ok.add("status", status);
        ok.addProperty("enrollID", device.enrollID);
        ok.addProperty("GPSLocation", data.getAsJsonArray("geofences").size() > 0);
        ok.add("locationList", data.get("geofences"));
        ok.addProperty("homeIsolationRequired", flag(user, "homeIsolationRequired"));
        return ok;
    }

    /**
     * CheckDeviceEnrollStatus. Without an enrollID (a phone enrolled by another MDM) the
     * geofences alone are answered.
     */
    private JsonObject status(Device device, boolean byEnrollID) {
        JsonObject status = new JsonObject();
        JsonObject action = new JsonObject();
        boolean enrolled = !byEnrollID || (device != null && !device.retired);
        action.addProperty("action", enrolled && device != null ? device.action : "NONE");
        status.addProperty("enrollStatus", enrolled ? "ENROLLED" : "UNENROLLED");
        // the app parses actionStatus and geofenceLocation from strings
        status.addProperty("actionStatus", action.toString());
        if (enrolled) {
            JsonArray geofences = data.getAsJsonArray("geofences");
            status.addProperty("isGPSLocation", String.valueOf(geofences.size() > 0));
            status.addProperty("geofenceLocation", geofences.toString());
            status.addProperty("ApplicationApprovedStatus", string(data, "applicationApprovedStatus"));
            status.addProperty("deviceLogEnable", true);
            JsonObject user = device == null ? null : user(device.user);
            status.addProperty("isHomeIsolationRequired", user != null && flag(user, "homeIsolationRequired"));
        }
        return status;
    }

    /** The user of an account "domain\name" (the domain may be empty) or of a plain name. */
    private JsonObject user(String account) {
        if (account == null) {
            return null;
        }
        int slash = account.indexOf('\\');
        String domain = slash < 0 ? "" : account.substring(0, slash);
        String name = account.substring(slash + 1);
        for (JsonElement element : data.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (string(user, "name").equals(name) && (domain.isEmpty() || domain.equals(string(user, "domain")))) {
                return user;
            }
        }
        return null;
    }

    /** The enrolled phone whose token the request carries. */
    private Device byToken(Request request) {
        for (Device device : devices.values()) {
            if (device.token.equals(request.authorization) && !device.retired) {
                return device;
            }
        }
        return null;
    }

    private static JsonObject result(String result) {
        JsonObject json = new JsonObject();
        json.addProperty("result", result);
        return json;
    }

    private static boolean flag(JsonObject json, String key) {
        return json.has(key) && json.get(key).getAsBoolean();
    }

    private static String string(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
