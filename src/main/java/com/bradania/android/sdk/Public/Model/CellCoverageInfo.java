package com.bradania.android.sdk.Public.Model;

import java.io.Serializable;

/**
 * Serving cell of the default data SIM at the end of a speed test.
 */
public class CellCoverageInfo implements Serializable {
	/**
	 * Boxed fields can be null when a value is unknown. The int and long fields read 0 when unset.
	 */
	public Integer signalLevel;
	public Integer signalQuality;
	public Integer lac;
	public Integer pci;
	public int snr;
	public int channelNumber;
	public int mcc;
	public int mnc;
	public long cellId;
}
