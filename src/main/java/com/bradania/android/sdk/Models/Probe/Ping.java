/*
 * Holds the values of one ping run as public mutable fields with no methods, so other code fills
 * and reads them directly.
 */
package com.bradania.android.sdk.Models.Probe;

import java.util.List;
import java.util.Vector;

public class Ping {

    public String Address = "";
    public String Hostname = "";
    public String ReplyAddress = "";
    public String ReplyHostname = "";
    public String RTTL = "";
    public List<String> Times = new Vector<>();
    public List<Double> PingTimes = new Vector<>();
    public String Statistics = "";
    public String Status = "";
    public String Result = "";
    /**
     * Min, average and max start at -1, while StandardDeviation starts at 0.
     */
    public double MinPing = -1;
    public double AveragePing = -1;
    public double MaxPing = -1;
    public double StandardDeviation;
    public int Sent = 0;
    public int Received = 0;
    public String Error = "";
    public int outOfOrderCount = 0;
    public double packetDiscard = 0;
}
