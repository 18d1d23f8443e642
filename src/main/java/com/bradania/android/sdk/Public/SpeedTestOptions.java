package com.bradania.android.sdk.Public;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Settings of an internet speed test. Speed test type: 0 = HTTP POST upload, 1 = WebSocket upload,
 * 2 = server-sent events upload.
 */
public class SpeedTestOptions implements Serializable {
	/**
	 * Only these three settings can be set and are written by getJsonObject. The getters below
	 * return fixed values.
	 */
	private int downloadTimeMs = 10000;
	private int uploadTimeMs = 10000;
	private int speedTestType = 0;

	public int getDownloadTimeMs() {
		return downloadTimeMs;
	}

	/**
	 * Nothing is checked, so a zero or negative duration is stored as given.
	 */
	public void setDownloadTimeMs(int downloadTimeMs) {
		this.downloadTimeMs = downloadTimeMs;
	}

	public int getUploadTimeMs() {
		return uploadTimeMs;
	}

	public void setUploadTimeMs(int uploadTimeMs) {
		this.uploadTimeMs = uploadTimeMs;
	}

	public int getSpeedTestType() {
		return speedTestType;
	}

	public void setSpeedTestType(int speedTestType) {
		this.speedTestType = speedTestType;
	}

	/**
	 * With the 10000 ms default, 250 ms samples give 40 samples per direction.
	 */
	public int getDownloadSampleTimeMs() {
		return 250;
	}

	public int getUploadSampleTimeMs() {
		return 250;
	}

	public int getConnectionTimeoutMs() {
		return 10000;
	}

	public int getDownloadThreadsCount() {
		return 2;
	}

	public int getUploadThreadsCount() {
		return 2;
	}

	public int getAdditionalThreadsCount() {
		return 2;
	}

	public double getSpeedLimitForAdditionalThreadsMbps() {
		return 10;
	}

	/**
	 * This always returns false. Each 3000 ms window below spans 12 samples of 250 ms.
	 */
	public boolean isValidSlidingWindow() {
		return false;
	}

	public int getDownloadValidSlidingWindowTimeMs() {
		return 3000;
	}

	public int getUploadValidSlidingWindowTimeMs() {
		return 3000;
	}

	public boolean isSendResultsToBradaNia() {
		return true;
	}

	public JSONObject getJsonObject() {
		JSONObject json = new JSONObject();
		// The names are literals and the values are ints, so put never throws here and the catch
		// is never reached.
		try {
			json.put("DownloadTimeMs", downloadTimeMs);
			json.put("UploadTimeMs", uploadTimeMs);
			json.put("SpeedTestType", speedTestType);
		} catch (Exception ignored) {
		}
		return json;
	}
}
