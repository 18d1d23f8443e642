/*
 * Public packet-loss figures; ratios are Double, counts and sequence bounds Integer, null when
 * unset.
 */
package com.bradania.android.sdk.Models;

public class PacketLossResult {
    public Double packetLoss;
    public Double packetLossDL;
    public Double packetLossUL;
    public Double packetDiscard;
    public Integer packetsOutOfOrder;
    public Integer minSequential;
    public Integer maxSequential;
}
