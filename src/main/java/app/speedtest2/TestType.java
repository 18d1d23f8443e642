/*
 * Test phases and user choices that route samples, labels and records.
 */
package app.speedtest2;

/**
 * Test type
 */
public enum TestType {
    WIFI,
    INTERNET,
    INTERNET_UP,
    INTERNET_DOWN,
    WIFI_AND_INTERNET
}
