/*
 * Measures UDP round trips and loss to a reflector host: one thread sends numbered, timestamped
 * packets at a fixed interval while another collects echoed replies until a time window ends. The
 * caller blocks for that whole window. It then turns the counters, round-trip times and sequence
 * numbers into a pipe-delimited summary string and a Result kept in lastResult. The string
 * overload only parses key=value settings and delegates to the five-argument overload with a fixed
 * 44-byte packet size.
 */
package com.bradania.android.sdk.Public;

import com.bradania.android.sdk.speedtest.PayloadBuilder;
import com.bradania.android.sdk.util.NetworkUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class PacketLossTwamp {

    /**
     * Cleared at the start of every run and set only after a run with at least one valid reply
     * completes, so null means the last run failed or is still in progress.
     */
    public static Result lastResult;

    /**
     * params looks like "host=h|port=2112|packetCount=20|interval=100"; unknown keys are ignored,
     * missing keys keep the defaults below, and each substring offset equals its prefix length (5,
     * 12, 9). A malformed number yields "|ERROR".
     */
    public static String runTest(String params) {
        try {
            String host = "";
            int port = 2112;
            int packetCount = 10;
            long interval = 50;

            // Pattern.quote is required because a bare "|" is regex alternation and would split
            // between every character.
            for (String param : params.split(Pattern.quote("|"))) {
                if (param.startsWith("host=")) {
                    host = param.substring(5);
                } else if (param.startsWith("port=")) {
                    port = Integer.parseInt(param.substring(5));
                } else if (param.startsWith("packetCount=")) {
                    packetCount = Integer.parseInt(param.substring(12));
                } else if (param.startsWith("interval=")) {
                    interval = Long.parseLong(param.substring(9));
                }
            }

            return runTest(host, packetCount, port, interval, 44);
        } catch (Exception e) {
        }
        return "|ERROR";
    }

    public static String runTest(final String host, final Integer packetCount, final Integer port, final Long interval, int packetSize) {
        String result = "";
        DatagramSocket socket = null;
        try {
            lastResult = null;
            final long timeStart = System.currentTimeMillis();
            // The receive window covers all sends plus one second of slack; for example 10 packets
            // at 50 ms gives 10 * 50 + 1000 = 1500 ms.
            final long timeoutMs = packetCount * interval + 1000;

            final AtomicInteger packet_loss_send = new AtomicInteger();
            final AtomicInteger packet_loss_receive = new AtomicInteger();
            final List<Integer> packetNumber = new ArrayList<>();
            final List<Long> packetRTT = new ArrayList<>();

            final InetAddress hostAddress = InetAddress.getByName(host);
            // dSocket is the final alias the lambdas capture; socket is the same object, kept so
            // the finally block can close it.
            final DatagramSocket dSocket = socket = new DatagramSocket();

            Thread threadSend = new Thread(() -> {
                for (int i = 0; i < packetCount; i++) {
                    // The packet reads as "TWAMPv1|NNN|sendMillis|padding", with the sequence
                    // number zero-padded to three digits (7 becomes "007"). The reply is expected
                    // to echo fields 1 and 2 so the receiver can recover the sequence number and
                    // the send time.
                    byte[] sendData = ("TWAMPv1|" + String.format("%03d", i) + "|" + System.currentTimeMillis() + "|" + PayloadBuilder.build(packetSize - 26)).getBytes();
                    DatagramPacket packetSend = new DatagramPacket(sendData, sendData.length, hostAddress, port);
                    try {
                        dSocket.send(packetSend);
                        // Only a send that succeeds is counted; a failed send also skips the
                        // pause, so the next packet follows at once.
                        packet_loss_send.getAndIncrement();
                        NetworkUtils.sleep(interval);
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                }
            });

            threadSend.start();

            Thread threadReceive = new Thread(() -> {
                try {
                    // The loop checks the clock only between receives, and no socket timeout is
                    // set, so a receive pending at the end of the window stays blocked until the
                    // socket is closed.
                    while (System.currentTimeMillis() - timeStart < timeoutMs) {
                        byte[] receiveData = new byte[2 * 1024];
                        DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                        try {
                            dSocket.receive(receivePacket);
                            // A malformed or short reply throws while parsing and is skipped
                            // without being counted.
                            String[] args = new String(receiveData, 0, receivePacket.getLength()).split("\\|");
                            long rtt = System.currentTimeMillis() - Long.parseLong(args[2]);
                            // Replies with a negative or ten-second-plus round trip are dropped
                            // as bogus and not counted as received; a LAN reply may take 0 ms.
                            if (rtt >= 0 && rtt < 10000) {
                                packet_loss_receive.getAndIncrement();
                                packetNumber.add(Integer.parseInt(args[1]));
                                packetRTT.add(rtt);
                            }
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                }
            });

            threadReceive.start();
            // The caller waits out the full window instead of joining the threads, then reads the
            // counters and lists.
            Thread.sleep(timeoutMs);

            if (packet_loss_receive.get() <= 0) { // packet loss 100%
                dSocket.close();
                return result + "|ERROR";
            }

            result += "|PacketsSend=" + packet_loss_send.get();

            // Loss is the sent/received gap as a percentage: 10 sent and 8 received gives 20.0.
            // The absolute value and the cap at 100 bound the result when more replies than sends
            // arrive, as 10 sent and 25 received would give 150, reported as 100.
            double pkt_loss = Math.abs(packet_loss_send.get() - packet_loss_receive.get()) * 100.0 / packet_loss_send.get();

            pkt_loss = Math.min(pkt_loss, 100);
            result += "|PacketLoss=" + pkt_loss;

            int packetLossCount = Math.abs(packet_loss_send.get() - packet_loss_receive.get());
            result += "|PacketLossCount=" + packetLossCount;

            // Round trips are listed in arrival order, each followed by a colon, for example
            // "12:15:".
            String rtt = "";
            for (Long pingValue : packetRTT) {
                rtt += pingValue + ":";
            }
            result += "|RTT=" + rtt;

            long currPing = -1;
            long jitter = 0;
            int jittercount = 0;
            for (Long pingValue : packetRTT) {
                // Jitter is the mean absolute difference between consecutive RTTs; for example 10,
                // 14, 12 gives (4 + 2) / 2 = 3.
                if (currPing >= 0) {
                    jitter += Math.abs(pingValue - currPing);
                    jittercount++;
                }
                currPing = pingValue;
            }
            int jitterAvg = jittercount > 0 ? (int) (jitter / jittercount) : 0;
            result += "|Jitter=" + jitterAvg;

            // Walks sequence numbers in arrival order, expecting each to follow the previous one
            // and the first to be 0. packetDiff counts breaks, and runs of one are ignored for the
            // minimum. Arrivals 0,1,2,5,6,3 give runs 3, 2 and 1, so there are two breaks,
            // maxSequential is 3 and minSequential is 2.
            int discardCount = 0;
            int lastPacketNum = 0;
            int packetDiff = 0;
            int maxSequential = 0;
            int minSequential = 0;
            int sequentialCount = 0;
            for (int packetNum : packetNumber) {
                if (packetNum != lastPacketNum) {
                    packetDiff++;
                    if (sequentialCount > 1) {
                        if (minSequential != 0) {
                            sequentialCount = Math.min(sequentialCount, minSequential);
                        }
                        minSequential = sequentialCount;
                    }
                    lastPacketNum = packetNum;
                    sequentialCount = 1;
                } else {
                    sequentialCount++;
                }
                lastPacketNum++;
                maxSequential = Math.max(sequentialCount, maxSequential);
            }
            if (sequentialCount > 1) {
                if (minSequential != 0) {
                    sequentialCount = Math.min(sequentialCount, minSequential);
                }
                minSequential = sequentialCount;
            }
            // A lost packet also causes a break, so lost packets are subtracted from the breaks to
            // estimate reordering, with a floor of zero.
            discardCount = packetDiff - packetLossCount;
            if (discardCount < 0) {
                discardCount = 0;
            }
            result += "|OutOfOrderCount=" + discardCount;
            result += "|MinSequential=" + minSequential;
            result += "|MaxSequential=" + maxSequential;

            // packetRTT holds at least one entry here, because every counted reply added an RTT
            // and a run with zero replies has already returned.
            long pingMin = packetRTT.get(0);
            long pingMax = packetRTT.get(0);
            long pingAvg = 0;
            for (Long pingValue : packetRTT) {
                pingAvg += pingValue;
                if (pingMin > pingValue) {
                    pingMin = pingValue;
                }
                if (pingMax < pingValue) {
                    pingMax = pingValue;
                }
            }
            // Integer division truncates the average, so RTTs 10 and 15 give 12.
            pingAvg = pingAvg / packetRTT.size();
            result += "|min=" + pingMin;
            result += "|max=" + pingMax;
            result += "|avg=" + NetworkUtils.formatValue(pingAvg);

            // Discard combines reordered and lost packets over those sent: 1 reordered and 2 lost
            // out of 10 gives 30.0.
            double packetDiscard = (discardCount + packetLossCount) * 100.0 / packet_loss_send.get();
            result += "|PacketDiscard=" + packetDiscard;

            lastResult = new Result();
            lastResult.jitter = jitterAvg;
            lastResult.packetLoss = pkt_loss;
            lastResult.packetDiscard = packetDiscard;
            // Unlike OutOfOrderCount in the string, this stores the raw break count, without
            // subtracting losses.
            lastResult.outOfOrder = packetDiff;
            // The reported ping is the lowest round trip, not the average.
            lastResult.ping = (int) pingMin;

            lastResult.pingSamples = new ArrayList<>();
            lastResult.pingSamples.addAll(packetRTT);

            dSocket.close();
        } catch (Exception e) {
            // On failure, whatever part of the summary was already built is returned, which is
            // often empty.
            EDebug.l(e.toString());
        } finally {
            // Also closed on a failure, which ends a receive that would otherwise block forever.
            if (socket != null) {
                socket.close();
            }
        }
        return result;
    }

    public static class Result {
        public int ping;
        public int jitter;
        public double packetLoss;
        public int outOfOrder;
        public double packetDiscard;
        public List<Long> pingSamples;
    }
}
