package com.bradania.android.sdk.Public;

/**
 * Figures of a VoIP test: call set-up and the voice packets' round trip, loss, jitter and the MOS
 * estimated from them.
 */
public class VoIPCallTaskResult {
    public int callAttempts;
    public int successfulCalls;
    public long setupTimeMs;
    public int packetsSent;
    public int packetsReceived;
    /**
     * VoIPTask fills packetLoss as a percentage from 0 to 100, latency and jitter in ms, and mos
     * between 1 and 4.5.
     */
    public double packetLoss;
    public long latencyMs;
    public long jitterMs;
    public double mos;

    /**
     * The output is pipe-separated key=value pairs and starts with a pipe.
     */
    @Override
    public String toString() {
        return "|CallAttempts=" + callAttempts + "|SuccessfulCalls=" + successfulCalls + "|SetupTime=" + setupTimeMs
                + "|PacketsSent=" + packetsSent + "|PacketsReceived=" + packetsReceived + "|PacketLoss=" + packetLoss
                + "|Latency=" + latencyMs + "|Jitter=" + jitterMs + "|MOS=" + mos;
    }
}
