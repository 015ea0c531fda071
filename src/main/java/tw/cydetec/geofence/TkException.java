package tw.cydetec.geofence;

/**
 * A failed request to the server: an HTTP status with its message, or one of the shared
 * transport failures.
 */
public class TkException extends Exception {
    public static final TkException networkException = new TkException(-1, "network error");
    public static final TkException sslException = new TkException(-2, "ssl handshake error");

    public TkException(int code, String message) {
        super(code + " " + message);
    }
}
