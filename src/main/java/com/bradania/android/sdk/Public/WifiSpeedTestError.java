/*
 * Turns a numeric Wi-Fi test error code into a user-facing message. An instance pairs a code with
 * an optional exception text, which replaces the generic message only for EXCEPTION.
 */
package com.bradania.android.sdk.Public;

public class WifiSpeedTestError {
    @Deprecated
    public static final int DEVICE_NOT_SUPPORTED = 0;
    public static final int EMPTY_RESULT = 1;
    public static final int NO_CONNECTION = 2;
    public static final int EXCEPTION = 3;
    public static final int USER_STOPPED_TEST = 4;
    public static final int UNSTABLE_WIFI = 5;
    public static final int SLOW_WIFI = 6;
    public static final int CONGESTED_WIFI = 7;
    private String exceptionMessage;
    private int errorID;

    public WifiSpeedTestError(int errorID) {
        this.errorID = errorID;
    }

    public WifiSpeedTestError(int errorID, String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
        this.errorID = errorID;
    }

    /**
     * EXCEPTION shares the default branch, so EXCEPTION and any code outside 0 to 7 both return
     * "Unknown error".
     */
    public static String getMessage(int errorID) {
        switch (errorID) {
            case DEVICE_NOT_SUPPORTED:
                return "Your device does not support Wi-Fi test";
            case EMPTY_RESULT:
                return "Test finished with empty result";
            case NO_CONNECTION:
                return "No connection";
            case EXCEPTION:
            default:
                return "Unknown error";
            case USER_STOPPED_TEST:
                return "User stopped test";
            case UNSTABLE_WIFI:
                return "Your wi-fi is unstable at the moment";
            case SLOW_WIFI:
                return "Your wi-fi is slow at the moment";
            case CONGESTED_WIFI:
                return "Measured wi-fi throughput " +
                        "indicates that there is some wi-fi congestion on the network";
        }
    }

    public int getErrorID() {
        return this.errorID;
    }

    /**
     * For example, (EXCEPTION, "timeout") gives "timeout", (EXCEPTION, "") gives "Unknown error",
     * and (NO_CONNECTION, "timeout") gives "No connection", because the text only applies to
     * EXCEPTION.
     */
    public String getMessage() {
        return this.errorID == EXCEPTION && this.exceptionMessage != null
                && !this.exceptionMessage.isEmpty() ? this.exceptionMessage :
                getMessage(this.errorID);
    }
}
