package com.bradania.android.sdk.VoIP;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.VoIPCallTaskResult;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

/**
 * STAND-IN for the SDK's SIP/RTP call engine, which is not in the sources. Each call attempt sends
 * a SIP INVITE by UDP to serverIP:5060 and waits sipTimeout ms for the server's answer (the set-up
 * time), then sends RTP voice packets (a 24-byte frame every 30 ms) there for callDuration ms and
 * times their echoes; a call with no echo for rtpTimeout ms is dropped. The figures come from those
 * measurements; the MOS from the ITU-T G.107 E-model with its default values.
 */
public class VoIPTask {

    public interface VoIPTaskListener {
        void onProgress(int value);

        void onResult(VoIPCallTaskResult result);
    }

    private static final int PORT = 5060;
    private static final int FRAME_MS = 30;

    private final String serverIP;
    private final int callAttemptCount;
    private final long callDuration;
    private final int payloadType;
    private final long sipTimeout;
    private final long rtpTimeout;

    public VoIPTask(String serverIP, int callAttemptCount, long callDuration, int payloadType, long sipTimeout, long rtpTimeout) {
        this.serverIP = serverIP;
        this.callAttemptCount = callAttemptCount;
        this.callDuration = callDuration;
        this.payloadType = payloadType;
        this.sipTimeout = sipTimeout;
        this.rtpTimeout = rtpTimeout;
    }

    public VoIPCallTaskResult run(VoIPTaskListener listener) throws Exception {
        VoIPCallTaskResult result = new VoIPCallTaskResult();
        // An unresolvable host throws here, before any packet is sent, and the listener is not
        // called.
        InetAddress host = InetAddress.getByName(serverIP);
        long setupSum = 0, rttSum = 0, jitterSum = 0, lastRtt = -1;
        int jitterCount = 0, answered = 0;
        try (DatagramSocket socket = new DatagramSocket()) {
            for (int call = 1; call <= callAttemptCount; call++) {
                result.callAttempts++;
                byte[] invite = ("INVITE sip:probe@" + serverIP + " SIP/2.0\r\nCall-ID: " + call + "@voip-test\r\n\r\n").getBytes();
                long start = System.currentTimeMillis();
                socket.send(new DatagramPacket(invite, invite.length, host, PORT));
                // A sipTimeout of 0 waits forever, and a value above Integer.MAX_VALUE overflows
                // in the cast.
                socket.setSoTimeout((int) sipTimeout);
                byte[] buffer = new byte[1500];
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                try {
                    // Any datagram counts as the answer to the INVITE; its content is not checked.
                    socket.receive(reply);
                } catch (SocketTimeoutException e) {
                    EDebug.l("VoIPTask: no answer to call " + call);
                    continue;
                }
                setupSum += System.currentTimeMillis() - start;
                answered++;

                long callStart = System.currentTimeMillis(), lastHeard = callStart;
                // Each echo is awaited for at most one frame, so sending keeps to one packet every
                // 30 ms.
                socket.setSoTimeout(FRAME_MS);
                for (int seq = 0; System.currentTimeMillis() - callStart < callDuration; seq++) {
                    if (System.currentTimeMillis() - lastHeard > rtpTimeout) break;
                    // RTP header (version 2, payload type, sequence, timestamp, SSRC) + one frame
                    ByteBuffer rtp = ByteBuffer.allocate(36).put((byte) 0x80).put((byte) payloadType)
                            .putShort((short) seq).putInt(seq * 240).putInt(call);
                    // The 12-byte header plus a 24-byte zero frame makes 36 bytes. The timestamp
                    // steps by 240, one 30 ms frame at 8000 samples per second.
                    long sent = System.currentTimeMillis();
                    socket.send(new DatagramPacket(rtp.array(), 36, host, PORT));
                    result.packetsSent++;
                    try {
                        // Replies of another size or with an earlier sequence number (read at byte
                        // 2) are skipped.
                        do {
                            socket.receive(reply);
                        } while (reply.getLength() != 36 || ByteBuffer.wrap(buffer).getShort(2) != (short) seq);
                        long rtt = System.currentTimeMillis() - sent;
                        lastHeard = System.currentTimeMillis();
                        result.packetsReceived++;
                        rttSum += rtt;
                        // Jitter is the mean difference between consecutive round trips. For
                        // example, 40 ms then 50 ms adds 10.
                        if (lastRtt >= 0) {
                            jitterSum += Math.abs(rtt - lastRtt);
                            jitterCount++;
                        }
                        lastRtt = rtt;
                    } catch (SocketTimeoutException ignored) {
                    }
                    // This sleeps only for the rest of the 30 ms frame, so an echo that took
                    // longer gives no sleep.
                    Thread.sleep(Math.max(0, FRAME_MS - (System.currentTimeMillis() - sent)));
                }
                // A call counts as successful only if an echo arrived within rtpTimeout of the
                // call's end.
                if (System.currentTimeMillis() - lastHeard <= rtpTimeout) {
                    result.successfulCalls++;
                }
                if (listener != null) {
                    // Integer division means call 1 of 3 reports 33. With no attempts the loop
                    // never runs, so there is no division by zero.
                    listener.onProgress(call * 100 / callAttemptCount);
                }
            }
        }
        // max(1, ...) gives 0 instead of dividing by zero when nothing was answered or echoed.
        result.setupTimeMs = setupSum / Math.max(1, answered);
        result.latencyMs = rttSum / Math.max(1, result.packetsReceived);
        result.jitterMs = jitterSum / Math.max(1, jitterCount);
        // If nothing was sent, loss is 100 percent.
        result.packetLoss = result.packetsSent == 0 ? 100 : (result.packetsSent - result.packetsReceived) * 100.0 / result.packetsSent;
        // E-model: one-way delay with jitter buffer, codec impairment of G.723.1 (Ie 15, Bpl 16.1)
        double delay = result.latencyMs / 2.0 + 2 * result.jitterMs + FRAME_MS;
        // Example: latency 100 ms and jitter 10 ms give delay 50 + 20 + 30 = 100, so id = 2.4.
        // With no loss, r = 75.8 and MOS = 3.86.
        double id = 0.024 * delay + (delay > 177.3 ? 0.11 * (delay - 177.3) : 0);
        // A loss of 16.1 percent costs 40 points on top of the codec's 15.
        double r = 93.2 - id - (15 + 80 * result.packetLoss / (result.packetLoss + 16.1));
        // An r below 0 gives MOS 1 and an r above 100 gives 4.5. Any other value is rounded to two
        // decimals.
        result.mos = r < 0 ? 1 : r > 100 ? 4.5 : Math.round((1 + 0.035 * r + 7e-6 * r * (r - 60) * (100 - r)) * 100) / 100.0;
        if (listener != null) {
            listener.onResult(result);
        }
        return result;
    }
}
