/*
 * A holder for the server's enrollment reply, with getters only. Gson sets the private fields by
 * reflection, so each field name must match its JSON key exactly. A key missing from the reply
 * leaves its field at the Java default: null, 0 or false.
 */
package tw.cydetec.geofence.parameter;

import java.util.List;

/**
 * The server's answer to an enrollment, filled by Gson from the JSON keys of the same names.
 */
public class EnrollParameter {
    private String result;
    private int errorCode;
    private String token;
    private boolean androidEnterprise;
    private String displayName;
    private Status status;
    private String enrollID;
    /**
     * The capital letters are part of the JSON key; renaming this field breaks the mapping.
     */
    private boolean GPSLocation;
    private List<Location> locationList;
    private boolean homeIsolationRequired;

    public String getResult() {
        return result;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getToken() {
        return token;
    }

    public boolean isAndroidEnterprise() {
        return androidEnterprise;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Status getStatus() {
        return status;
    }

    public String getEnrollID() {
        return enrollID;
    }

    public boolean isGPSLocation() {
        return GPSLocation;
    }

    public List<Location> getLocationList() {
        return locationList;
    }

    public boolean isHomeIsolationRequired() {
        return homeIsolationRequired;
    }

    public static class Status {
        private String enrollStatus;

        public String getEnrollStatus() {
            return enrollStatus;
        }
    }

    /**
     * Coordinates stay strings, as the server sends them. radius is a boxed Double, so an absent
     * radius reads as null rather than 0.
     */
    public static class Location {
        private String longitude;
        private String latitude;
        private Double radius;

        public String getLongitude() {
            return longitude;
        }

        public String getLatitude() {
            return latitude;
        }

        public Double getRadius() {
            return radius;
        }
    }
}
