package com.bradania.android.sdk.Public;

/**
 * Result of a Wi-Fi speed test to the gateway: ping in ms, average speed in Mbit/s.
 */
public class WifiSpeedTestResult {
	/**
	 * gateway is null and the numbers are 0 until the test fills them.
	 */
	public String gateway;
	public int ping;
	public double speed;
	public double transferredMb;
	public long length;

	@Override
	public String toString() {
		return "WifiSpeedTestResult{gateway=" + gateway + ", ping=" + ping + ", speed=" + speed
				+ ", transferredMb=" + transferredMb + ", length=" + length + '}';
	}
}
