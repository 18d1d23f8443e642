/*
 * Holds the outcome of one finished speed test as a serializable value object. Its constructor is
 * private, so callers obtain one through the nested Builder. Values are set on a Builder, then
 * build() copies them into a new result, adding a fresh random test id and, when a server was set,
 * that server's printInfo() text. Getters return the stored values as they are, and the has*
 * methods report which optional values exist. The is*Valid checks require those values to be
 * present, and a few setters let location, ping, packet loss and the id be adjusted after
 * building.
 */
package com.bradania.android.sdk.Public;

import android.content.Context;

import com.bradania.android.sdk.Public.Model.CellCoverageInfo;
import com.bradania.android.sdk.Public.Model.SCellInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 *  Object with results of completed speed test.
 *
 */
public class SpeedTestResult implements Serializable {

	/**
	 * Fixed serialization stream id; changing it makes results serialized earlier fail to
	 * deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 0L;
	/**
	 * Epoch milliseconds; stays 0 when the builder's date() was never called, so getDate() then
	 * returns the epoch.
	 */
	private long dateInMillis;
	private Float downloadSpeed;
	private Float uploadSpeed;
	private double downloadTransferredMb;
	private double uploadTransferredMb;
	private Integer ping;
	private String connectionTypeHuman;
	private Integer connectionType;
	private String serverInfo;
	private Float locationLatitude;
	private Double locationAltitude;
	private Float locationLongitude;
	private Float locationAccuracy;
	private Float locationSpeed;
	/**
	 * Public and not filled by build(); callers write it directly.
	 */
	public Long locationTime;
	private Server server;
	private Integer jitter;
	private String deviceInfo;
	private Double packetLossDL;
	private Double packetLossUL;
	private Double packetLoss;
	/**
	 * Set by build() but has no getter, so it is read through the public field.
	 */
	public CellCoverageInfo cellCoverageInfo;
	private long length;
	/**
	 * Random UUID text assigned by each build() call; setTestUUID can replace it afterwards.
	 */
	private String testUUID;
	private Float downloadCrossTrafficSpeed;
	private Float uploadCrossTrafficSpeed;
	private Float downloadCrossTrafficTransferredMb;
	private Float uploadCrossTrafficTransferredMb;
	private String crossTrafficStatsErrors;
	private ArrayList<Long> downloadSamples;
	private ArrayList<Long> uploadSamples;
	private ArrayList<Double> linkSpeedSamples;
	private ArrayList<Double> pingToRouterSamples;
	private ArrayList<Integer> RSSISamples;
	private ArrayList<Float> preTestPingSamples;
	/**
	 * These three public fields are filled by build() and have no getters.
	 */
	public Integer indoorOutdoorStatus;
	public String UserIP;
	public String UserISP;
	private ArrayList<Integer> downloadUsedThreadSamples;
	private ArrayList<Integer> uploadUsedThreadSamples;
	private Integer downloadThreadsUsed;
	private Integer uploadThreadsUsed;
	private SpeedTestOptions testOptions;
	private String cityName;
	private List<SCellInfo> sCellInfoList;

	/**
	 * Private so that, apart from deserialization, instances come only from Builder.build().
	 */
	private SpeedTestResult() {
	}

	public String getCityName() {
		return cityName;
	}

	/**
	 * <p><b><i>Deprecated</i></b></p>
	 * Use {@link #getConnectionTypeId()}
	 *
	 * @return connectionTypeId
	 */
	@Deprecated
	public Integer getConnectionType() {
		// Reads the same field as getConnectionTypeId(), so the two always agree.
		return connectionType;
	}

	public String getConnectionTypeHuman() {
		return connectionTypeHuman;
	}

	/**
	 * Returns connection type in integer.
	 *
	 * @return connectionTypeId
	 */
	public Integer getConnectionTypeId() {
		return connectionType;
	}

	public String getCrossTrafficStatsErrors() {
		return crossTrafficStatsErrors;
	}

	/**
	 * Builds a new Date on every call, so changing the returned Date does not alter this result.
	 */
	public Date getDate() {
		return new Date(dateInMillis);
	}

	public String getDeviceInfo() {
		return deviceInfo;
	}

	public Float getDownloadCrossTrafficSpeed() {
		return downloadCrossTrafficSpeed;
	}

	public Float getDownloadCrossTrafficTransferredMb() {
		return downloadCrossTrafficTransferredMb;
	}

	/**
	 * Returns the stored list itself, so changes made by the caller show up in this result and in
	 * any other result built from the same builder.
	 */
	public ArrayList<Long> getDownloadSamples() {
		return downloadSamples;
	}

	public Float getDownloadSpeed() {
		return downloadSpeed;
	}

	public Integer getDownloadThreadsUsed() {
		return downloadThreadsUsed;
	}

	public double getDownloadTransferredMb() {
		return downloadTransferredMb;
	}

	public ArrayList<Integer> getDownloadUsedThreadSamples() {
		return downloadUsedThreadSamples;
	}

	public Integer getJitter() {
		return jitter;
	}

	public long getLength() {
		return length;
	}

	public ArrayList<Double> getLinkSpeedSamples() {
		return linkSpeedSamples;
	}

	public Float getLocationAccuracy() {
		return locationAccuracy;
	}

	/**
	 * build() never sets altitude, so this stays null unless setLocationAltitude was called.
	 */
	public Double getLocationAltitude() {
		return locationAltitude;
	}

	/**
	 * After build() this is never null, because the builder keeps latitude as a primitive float
	 * that defaults to 0; an unset location therefore reads as 0, not null.
	 */
	public Float getLocationLatitude() {
		return locationLatitude;
	}

	public Float getLocationLongitude() {
		return locationLongitude;
	}

	public Float getLocationSpeed() {
		return locationSpeed;
	}

	public Double getPacketLoss() {
		return packetLoss;
	}

	public Double getPacketLossDL() {
		return packetLossDL;
	}

	public Double getPacketLossUL() {
		return packetLossUL;
	}

	public Integer getPing() {
		return ping;
	}

	public ArrayList<Double> getPingToRouterSamples() {
		return pingToRouterSamples;
	}

	public ArrayList<Float> getPreTestPingSamples() {
		return preTestPingSamples;
	}

	public ArrayList<Integer> getRSSISamples() {
		return RSSISamples;
	}

	public Server getServer() {
		return server;
	}

	public String getServerInfo() {
		return serverInfo;
	}

	public SpeedTestOptions getTestOptions() {
		return testOptions;
	}

	public String getTestUUID() {
		return testUUID;
	}

	public Float getUploadCrossTrafficSpeed() {
		return uploadCrossTrafficSpeed;
	}

	public Float getUploadCrossTrafficTransferredMb() {
		return uploadCrossTrafficTransferredMb;
	}

	public ArrayList<Long> getUploadSamples() {
		return uploadSamples;
	}

	public Float getUploadSpeed() {
		return uploadSpeed;
	}

	public Integer getUploadThreadsUsed() {
		return uploadThreadsUsed;
	}

	public double getUploadTransferredMb() {
		return uploadTransferredMb;
	}

	public ArrayList<Integer> getUploadUsedThreadSamples() {
		return uploadUsedThreadSamples;
	}

	public List<SCellInfo> getsCellInfoList() {
		return sCellInfoList;
	}

	/**
	 * A builder that called downloadSpeed(float) always yields true here, since that setter takes
	 * a primitive and cannot store null.
	 */
	public boolean hasDownloadSpeed() {
		return downloadSpeed != null;
	}

	public boolean hasPing() {
		return ping != null;
	}

	/**
	 * False when no target server was given to the builder, because build() only fills serverInfo
	 * when a server is present; also false when printInfo() returned an empty string.
	 */
	public boolean hasServerInfo() {
		return (serverInfo != null) && (!serverInfo.equals(""));
	}

	public boolean hasUploadSpeed() {
		return uploadSpeed != null;
	}

	/**
	 * getDownloadSpeed() is unboxed for the comparison, so a result without a download speed
	 * throws NullPointerException; check hasDownloadSpeed() first.
	 */
	public boolean isDownloadSpeedValid() {
		return getDownloadSpeed() >= 0;
	}
	/**
	 * Unboxes the ping the same way, so a null ping throws rather than returning false.
	 */
	public boolean isPingValid() {
		return getPing() >= 0;
	}
	public boolean isServerValid() {
		return getServer() != null;
	}
	public boolean isUploadSpeedValid() {
		return getUploadSpeed() >= 0;
	}
	/**
	 * The && chain stops at the first failure, so with a server set and a ping of -1 it returns
	 * false without reading either speed, and a null speed then cannot throw.
	 */
	public boolean isValid() {
		return isServerValid() && isPingValid() && isDownloadSpeedValid() && isUploadSpeedValid();
	}

	/**
	 * build() never sets accuracy, altitude or speed, so these setters are the only way to fill
	 * them.
	 */
	public void setLocationAccuracy(Float accuracy) {
		locationAccuracy = accuracy;
	}

	public void setLocationAltitude(Double altitude) {
		locationAltitude = altitude;
	}

	public void setLocationLatitude(Float latitude) {
		locationLatitude = latitude;
	}

	public void setLocationLongitude(Float longitude) {
		locationLongitude = longitude;
	}

	public void setLocationSpeed(Float speed) {
		locationSpeed = speed;
	}

	public void setPacketLoss(Double packetLoss) {
		this.packetLoss = packetLoss;
	}

	/**
	 * Takes a primitive, so it can replace the ping but cannot clear it back to null.
	 */
	public void setPing(int ping) {
		this.ping = ping;
	}

	public void setTestUUID(String testUUID) {
		this.testUUID = testUUID;
	}

	@Override
	public String toString() {
		// Prints most fields, but leaves out testUUID, cellCoverageInfo, locationTime, the
		// separate download and upload packet losses and the public user fields.
		return "SpeedTestResult{" +
				"dateInMillis=" + dateInMillis +
				", downloadSpeed=" + downloadSpeed +
				", uploadSpeed=" + uploadSpeed +
				", downloadTransferredMb=" + downloadTransferredMb +
				", uploadTransferredMb=" + uploadTransferredMb +
				", ping=" + ping +
				", jitter=" + jitter +
				", connectionType=" + connectionType +
				", connectionTypeHuman='" + connectionTypeHuman + '\'' +
				", serverInfo='" + serverInfo + '\'' +
				", locationLatitude=" + locationLatitude +
				", locationAltitude=" + locationAltitude +
				", locationLongitude=" + locationLongitude +
				", locationAccuracy=" + locationAccuracy +
				", locationSpeed=" + locationSpeed +
				", server=" + server +
				", length=" + length +
				", downloadCrossTrafficSpeed=" + downloadCrossTrafficSpeed +
				", uploadCrossTrafficSpeed=" + uploadCrossTrafficSpeed +
				", downloadCrossTrafficTransferredMb=" + downloadCrossTrafficTransferredMb +
				", uploadCrossTrafficTransferredMb=" + uploadCrossTrafficTransferredMb +
				", crossTrafficStatsErrors='" + crossTrafficStatsErrors + '\'' +
				", downloadSamples=" + downloadSamples +
				", uploadSamples=" + uploadSamples +
				", linkSpeedSamples=" + linkSpeedSamples +
				", pingToRouterSamples=" + pingToRouterSamples +
				", RSSISamples=" + RSSISamples +
				", preTestPingSamples=" + preTestPingSamples +
				", downloadUsedThreadSamples=" + downloadUsedThreadSamples +
				", uploadUsedThreadSamples=" + uploadUsedThreadSamples +
				", downloadThreadsUsed=" + downloadThreadsUsed +
				", uploadThreadsUsed=" + uploadThreadsUsed +
				", testOptions=" + testOptions +
				", deviceInfo='" + deviceInfo + '\'' +
				", packetLoss=" + packetLoss +
				", cityName='" + cityName + '\'' +
				", sCellInfoList='" + Arrays.toString(sCellInfoList == null ? null : sCellInfoList.toArray()) + '\'' +
				'}';
	}

	/**
	 * Builder class for generating SpeedTestResult
	 *
	 */
	public static class Builder {

		/**
		 * Builder state mirrors the result's fields; each setter returns this so that calls can be
		 * chained before build().
		 */
		private long dateInMillis ;
		private Float downloadSpeed ;
		private Float uploadSpeed;
		private double downloadTransferredMb;
		private double uploadTransferredMb;
		private Integer ping;
		private Integer connectionType;
		private String connectionTypeHuman;
		/**
		 * Primitive floats, so an unset latitude or longitude reaches the result as 0.
		 */
		private float latitude;
		private float longitude;
		private Server server;
		private Double packetLossDL;
		private Double packetLossUL;
		private Double packetLoss;
		private CellCoverageInfo cellCoverageInfo;
		private long length;
		private Float downloadCrossTrafficSpeed;
		private Float uploadCrossTrafficSpeed;
		private Float downloadCrossTrafficTransferredMb;
		private Float uploadCrossTrafficTransferredMb;
		private String crossTrafficStatsErrors;
		private Integer downloadThreadsUsed;
		private Integer uploadThreadsUsed;
		private ArrayList<Long> downloadSamples;
		private ArrayList<Long> uploadSamples;
		private ArrayList<Double> linkSpeedSamples;
		private ArrayList<Double> pingToRouterSamples;
		private ArrayList<Integer> RSSISamples;
		private Integer jitter;
		private ArrayList<Float> preTestPingSamples;
		private ArrayList<Integer> downloadUsedThreadSamples;
		private ArrayList<Integer> uploadUsedThreadSamples;
		private SpeedTestOptions testOptions;
		private String deviceInfo;
		private Integer indoorOutdoorStatus;
		private String userIP;
		private String userISP;
		private String cityName;
		private List<SCellInfo> sCellInfoList;

		/**
		 * Every value starts at its Java default (null, or 0 for primitives) until its setter is
		 * called.
		 */
		public Builder(Context context) {
		}

		public Builder RSSISamples(ArrayList<Integer> RSSISamples) {
			// Stores a copy, so later edits to the caller's list do not reach the result; a null
			// argument throws NullPointerException from the ArrayList constructor. The other list
			// setters below behave the same way.
			this.RSSISamples = new ArrayList<>(RSSISamples);
			return this;
		}

		/**
		 * Each call makes a new result with its own random UUID, but lists are handed over by
		 * reference. Two results built from one builder therefore share the same sample lists
		 * until a list setter is called again and stores a new copy.
		 */
		public SpeedTestResult build() {
			SpeedTestResult result = new SpeedTestResult();

			result.indoorOutdoorStatus = indoorOutdoorStatus;
			result.testUUID = UUID.randomUUID().toString();
			result.UserIP = userIP;
			result.UserISP = userISP;
			result.connectionType = connectionType;
			result.connectionTypeHuman = connectionTypeHuman;
			result.downloadSpeed = downloadSpeed;
			result.uploadSpeed = uploadSpeed;
			result.ping = ping;
			result.locationLongitude = longitude;
			result.locationLatitude = latitude;
			result.packetLoss = packetLoss;
			result.packetLossDL = packetLossDL;
			result.packetLossUL = packetLossUL;
			result.downloadTransferredMb = downloadTransferredMb;
			result.uploadTransferredMb = uploadTransferredMb;
			result.dateInMillis = dateInMillis;
			result.cellCoverageInfo = cellCoverageInfo;
			result.server = server;
			// Without a server, serverInfo stays null, which is why hasServerInfo() then returns
			// false.
			if (server!=null)
				result.serverInfo = server.printInfo();

			result.length = length;
			result.downloadSamples = downloadSamples;
			result.uploadSamples = uploadSamples;
			result.linkSpeedSamples = linkSpeedSamples;
			result.pingToRouterSamples = pingToRouterSamples;
			result.RSSISamples = RSSISamples;
			result.downloadCrossTrafficSpeed = downloadCrossTrafficSpeed;
			result.uploadCrossTrafficSpeed = uploadCrossTrafficSpeed;
			result.downloadCrossTrafficTransferredMb = downloadCrossTrafficTransferredMb;
			result.uploadCrossTrafficTransferredMb = uploadCrossTrafficTransferredMb;
			result.crossTrafficStatsErrors = crossTrafficStatsErrors;
			result.downloadThreadsUsed = downloadThreadsUsed;
			result.uploadThreadsUsed = uploadThreadsUsed;
			result.testOptions = testOptions;
			result.jitter = jitter;
			result.preTestPingSamples = preTestPingSamples;
			result.downloadUsedThreadSamples = downloadUsedThreadSamples;
			result.uploadUsedThreadSamples = uploadUsedThreadSamples;
			result.deviceInfo = deviceInfo;
			result.sCellInfoList = sCellInfoList;
			result.cityName = cityName;
			return result;
		}

		public SpeedTestResult.Builder cellCoverageInfo(CellCoverageInfo cellCoverageInfo) {
			this.cellCoverageInfo = cellCoverageInfo;
			return this;
		}

		public SpeedTestResult.Builder cellInfoList(List<SCellInfo> sCellInfoList) {
			this.sCellInfoList = new ArrayList<>(sCellInfoList);
			return this;
		}

		public SpeedTestResult.Builder cityName(String cityName) {
			this.cityName = cityName;
			return this;
		}

		public SpeedTestResult.Builder connectionType(Integer connectionType) {
			this.connectionType = connectionType;
			return this;
		}

		public SpeedTestResult.Builder connectionTypeHuman(String connectionTypeHuman) {
			this.connectionTypeHuman = connectionTypeHuman;
			return this;
		}

		public SpeedTestResult.Builder crossTrafficStatsErrors(String crossTrafficStatsErrors) {
			this.crossTrafficStatsErrors = crossTrafficStatsErrors;
			return this;
		}

		public SpeedTestResult.Builder date(Date date) {
			// Only the epoch milliseconds are kept; a null date throws NullPointerException.
			this.dateInMillis = date.getTime();
			return this;
		}

		public SpeedTestResult.Builder deviceInfo(String deviceInfo) {
			this.deviceInfo = deviceInfo;
			return this;
		}

		public SpeedTestResult.Builder downloadCrossTrafficSpeed(Float downloadCrossTrafficSpeed) {
			this.downloadCrossTrafficSpeed = downloadCrossTrafficSpeed;
			return this;
		}

		public SpeedTestResult.Builder downloadCrossTrafficTransferredMb(Float downloadCrossTrafficTransferredMb) {
			this.downloadCrossTrafficTransferredMb = downloadCrossTrafficTransferredMb;
			return this;
		}

		public SpeedTestResult.Builder downloadSamples(ArrayList<Long> downloadSamples) {
			this.downloadSamples = new ArrayList<>(downloadSamples);
			return this;
		}

		/**
		 * Takes a primitive float, so once this is called the result's download speed is never
		 * null.
		 */
		public SpeedTestResult.Builder downloadSpeed(float downloadSpeed) {
			this.downloadSpeed = downloadSpeed;
			return this;
		}

		public SpeedTestResult.Builder downloadThreadsUsed(Integer downloadThreadsUsed) {
			this.downloadThreadsUsed = downloadThreadsUsed;
			return this;
		}

		public SpeedTestResult.Builder downloadTransferredMb(double downloadTransferredMb) {
			this.downloadTransferredMb = downloadTransferredMb;
			return this;
		}

		public SpeedTestResult.Builder downloadUsedThreadSamples(List<Integer> downloadUsedThreadSamples) {
			// Accepts any List and copies it into an ArrayList to match the field type.
			this.downloadUsedThreadSamples = new ArrayList<>(downloadUsedThreadSamples);
			return this;
		}

		public SpeedTestResult.Builder indoorOutdoorStatus(Integer indoorOutdoorStatus) {
			this.indoorOutdoorStatus = indoorOutdoorStatus;
			return this;
		}

		public SpeedTestResult.Builder jitter(Integer jitter) {
			this.jitter = jitter;
			return this;
		}

		public Builder latitude(double latitude) {
			// The double-to-float cast keeps about seven significant digits; near 51.5 degrees the
			// stored value moves in steps of about 0.000004 degrees.
			this.latitude = (float)latitude;
			return this;
		}

		public SpeedTestResult.Builder length(long length) {
			this.length = length;
			return this;
		}

		public SpeedTestResult.Builder linkSpeedSamples(ArrayList<Double> linkSpeedSamples) {
			this.linkSpeedSamples = new ArrayList<>(linkSpeedSamples);
			return this;
		}

		public Builder longitude(double longitude) {
			this.longitude = (float)longitude;
			return this;
		}

		public SpeedTestResult.Builder packetLoss(Double packetLoss) {
			this.packetLoss = packetLoss;
			return this;
		}

		public SpeedTestResult.Builder packetLossDL(Double packetLossDL) {
			this.packetLossDL = packetLossDL;
			return this;
		}

		public SpeedTestResult.Builder packetLossUL(Double packetLossUL) {
			this.packetLossUL = packetLossUL;
			return this;
		}

		/**
		 * Unlike setPing on the result, this takes an Integer, so it can pass null through to the
		 * result.
		 */
		public SpeedTestResult.Builder ping(Integer ping) {
			this.ping = ping;
			return this;
		}

		public SpeedTestResult.Builder pingToRouterSamples(ArrayList<Double> pingToRouterSamples) {
			this.pingToRouterSamples = new ArrayList<>(pingToRouterSamples);
			return this;
		}

		public SpeedTestResult.Builder preTestPingSamples(List<Float> preTestPingSamples) {
			this.preTestPingSamples = new ArrayList<>(preTestPingSamples);
			return this;
		}

		public SpeedTestResult.Builder setUserIP(String userIP) {
			this.userIP = userIP;
			return this;
		}

		public SpeedTestResult.Builder setUserISP(String userISP) {
			this.userISP = userISP;
			return this;
		}

		public SpeedTestResult.Builder targetServer(Server server) {
			// Stores a new Server made from the given one rather than the argument itself.
			this.server = new Server(server);
			return this;
		}

		public SpeedTestResult.Builder testOptions(SpeedTestOptions testOptions) {
			this.testOptions = testOptions;
			return this;
		}

		public SpeedTestResult.Builder uploadCrossTrafficSpeed(Float uploadCrossTrafficSpeed) {
			this.uploadCrossTrafficSpeed = uploadCrossTrafficSpeed;
			return this;
		}

		public SpeedTestResult.Builder uploadCrossTrafficTransferredMb(Float uploadCrossTrafficTransferredMb) {
			this.uploadCrossTrafficTransferredMb = uploadCrossTrafficTransferredMb;
			return this;
		}

		public SpeedTestResult.Builder uploadSamples(ArrayList<Long> uploadSamples) {
			this.uploadSamples = new ArrayList<>(uploadSamples);
			return this;
		}

		public SpeedTestResult.Builder uploadSpeed(float uploadSpeed) {
			this.uploadSpeed = uploadSpeed;
			return this;
		}

		public SpeedTestResult.Builder uploadThreadsUsed(Integer uploadThreadsUsed) {
			this.uploadThreadsUsed = uploadThreadsUsed;
			return this;
		}

		public SpeedTestResult.Builder uploadTransferredMb(double uploadTransferredMb) {
			this.uploadTransferredMb = uploadTransferredMb;
			return this;
		}

		public SpeedTestResult.Builder uploadUsedThreadSamples(List<Integer> uploadUsedThreadSamples) {
			this.uploadUsedThreadSamples = new ArrayList<>(uploadUsedThreadSamples);
			return this;
		}

	}
}
