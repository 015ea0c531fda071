package tw.cydetec.geofence;

/**
 * An EventBus message: what happened, and its result.
 */
public class MyEvent {
    private String message;
    private String result;

    public MyEvent(String message, String result) {
        this.message = message;
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    public String getResult() {
        return result;
    }
}
