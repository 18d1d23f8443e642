package com.bradania.android.sdk.Public;

import android.content.Context;

import com.bradania.android.sdk.Models.PacketLossResult;
import com.bradania.android.sdk.util.NetworkUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.UUID;

/**
 * UDP packet loss test using static state, so only one run at a time is possible; startTest resets
 * the counters and stopTest tears the socket down.
 */
public class PacketLossTest {
    private static final String cloudFlareServerUrl = "loadingtest.com";
    private static String testServerUrl;
    private static Integer port;
    private static int maxPacketsCount = 250;

    private static int packetClientSendCount;
    private static int packetClientReceivedCount;
    private static int packetServerReceivedCount;
    private static int packetServerSendCount;

    private static ArrayList<Integer> packetNumbers = new ArrayList();
    private static DatagramSocket socket;
    private static InetAddress serverAddress;

    private static SenderThread senderThread;
    private static ReceiverThread receiverThread;
    private static String testUUID;

    // Method to return the packet loss information current test
    public static PacketLossResult getPacketLoss() {

        // Servers whose address contains this domain are never tested, so no result is produced;
        // neither is one before the first startTest.
        if (testServerUrl == null || testServerUrl.contains(cloudFlareServerUrl)) return null;

        PacketLossResult result = new PacketLossResult();

        // Get packet loss for download and upload
        result.packetLossDL = getPacketLossDL();
        result.packetLossUL = getPacketLossUL();
        if (result.packetLossDL != null && result.packetLossUL != null) {
            result.packetLoss = (result.packetLossDL + result.packetLossUL) / 2;
        }

        // Walks received sequence numbers, counting jumps that break the expected order and the
        // shortest and longest in-order runs.
        int discardCount = 0;
        int lastPacketNum = 0;
        int packetDiff = 0;
        int maxSequential = 0;
        int minSequential = 0;
        int sequentialCount = 0;
        for (int packetNum : packetNumbers) {
            if (packetNum != lastPacketNum) {
                packetDiff++;
                if (sequentialCount > 1 && (sequentialCount < minSequential || minSequential == 0)) {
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
        // Closes the final run, which the loop only records when a jump starts a new run.
        if (sequentialCount > 1 && (sequentialCount < minSequential || minSequential == 0)) {
            minSequential = sequentialCount;
        }

        // Packets sent but not seen back count as lost; jumps beyond that are treated as out of
        // order, for example 10 sent, 8 received, 3 jumps gives 1 out of order.
        int lossCount = Math.abs(packetClientSendCount - packetNumbers.size());
        discardCount = packetDiff - lossCount;
        if (discardCount < 0) {
            discardCount = 0;
        }
        result.packetsOutOfOrder = discardCount;
        result.maxSequential = maxSequential;
        result.minSequential = minSequential;
        // Divides by packetClientSendCount, which is zero if nothing was sent, giving NaN or
        // Infinity.
        result.packetDiscard = (discardCount + lossCount) * 100.0 / packetClientSendCount;
        return result;
    }

    // Method to calculate the packet losses for download
    public static Double getPacketLossDL() {
        if (packetClientReceivedCount == 0) {
            return null;
        }
        // Loss is the gap between the server's reported send count and what arrived, as a percent;
        // for example 100 sent, 95 received gives 5.0. Values over 100 mean the counters disagree
        // and are reported as null.
        double packet_loss_dl = Math.abs(packetServerSendCount - packetClientReceivedCount) * 100.0 / packetServerSendCount;
        if (packet_loss_dl > 100) {
            return null;
        }
        return packet_loss_dl;
    }

    // Method to calculate the packet losses for upload
    public static Double getPacketLossUL() {
        // Guards on the client receive count too, since the server-side counters come only from
        // replies.
        if (packetClientReceivedCount == 0) {
            return null;
        }
        double packet_loss_ul = Math.abs(packetClientSendCount - packetServerReceivedCount) * 100.0 / packetClientSendCount;
        if (packet_loss_ul > 100) {
            return null;
        }
        return packet_loss_ul;
    }

    // Method to start the packet loss testt
    public static void startTest(Context context, String serverDomain, Integer packetsQuantity, Integer port) {
        if (serverDomain == null) {
            return;
        }
        // Cleared before the early returns so a skipped run never reports stale sequence numbers.
        packetNumbers.clear();

        maxPacketsCount = packetsQuantity;
        testServerUrl = serverDomain;

        if (testServerUrl.contains(cloudFlareServerUrl)) {
            return;
        }
        PacketLossTest.port = port;
        testUUID = UUID.randomUUID().toString();

        packetClientReceivedCount = 0;
        packetServerReceivedCount = 0;
        packetServerSendCount = 0;
        packetClientSendCount = 0;

        // Close existing socket and threads if they exist
        if (socket != null) {
            socket.close();
        }
        if (senderThread != null) {
            senderThread.interrupt();
        }
        if (receiverThread != null) {
            receiverThread.interrupt();
        }

        // Create new socket and server address
        try {
            socket = new DatagramSocket();
            serverAddress = InetAddress.getByName(serverDomain);
            // Create and start sender and receiver threads
            senderThread = new SenderThread();
            senderThread.start();
            receiverThread = new ReceiverThread();
            receiverThread.start();
        } catch (Exception e) {
            EDebug.l(e.toString());
        }

    }

    // Method to stop the threads and close the socket
    public static void stopTest() {
        if (senderThread != null) {
            senderThread.interrupt();
            senderThread = null;
        }
        if (receiverThread != null) {
            receiverThread.interrupt();
            receiverThread = null;
        }
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    // Thread class to send packets to the server
    private static class SenderThread extends Thread {
        public void run() {
            for (int i = 0; i < maxPacketsCount; i++) {
                // Checking if the thread was interrupted
                if (isInterrupted()) {
                    break;
                }

                // Preparing packet data
                byte[] sendData = ("SCv1|" + testUUID + "|" + String.format("%03d", i)).getBytes();
                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, serverAddress, port);
                try {
                    // Sending packet to the server
                    socket.send(sendPacket);
                    packetClientSendCount++;
                    // Pausing for 50 milliseconds
                    NetworkUtils.sleep(50L);
                } catch (Exception e) {
                }
            }
        }
    }

    // Define a thread class for receiving packets
    private static class ReceiverThread extends Thread {
        public void run() {
            // Keep receiving packets until the thread is interrupted
            while (!isInterrupted()) {
                // Allocate a buffer to receive the packet data
                byte[] receiveData = new byte[2048];
                // Create a new DatagramPacket object to hold the received data
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                try {
                    // Receive the packet from the socket
                    socket.receive(receivePacket);
                    // Parse the received data
                    String[] receivedData = new String(receiveData, 0, receivePacket
                            .getLength()).split("\\|");

                    // Server counters are cumulative, so each reply overwrites rather than adds; a
                    // malformed reply throws and is logged, not counted.
                    packetServerReceivedCount = Integer.parseInt(receivedData[3]);
                    packetServerSendCount = Integer.parseInt(receivedData[4]);
                    packetNumbers.add(Integer.parseInt(receivedData[2]));
                    packetClientReceivedCount++;
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }
        }
    }
}
