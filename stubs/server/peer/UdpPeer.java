package peer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Stand-in for the desktop speed test server (type "C"), the peer of the app's UDP client test,
 * which is not in the tree. Counts the bytes of an upload and answers the count once the sender
 * is idle for 0.5 s; answers "push <block> <total> <bits/s>" by sending total bytes in blocks at
 * that rate. Run, after mvn test-compile: java -cp target/test-classes peer.UdpPeer [port] (default 4444),
 * bound to 127.0.0.1.
 */
public class UdpPeer extends Thread {
    private final DatagramSocket socket;

    public UdpPeer(int port) throws java.io.IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        socket.setSoTimeout(500);
        setDaemon(true);
    }

    public void close() {
        socket.close();
    }

    public void run() {
        byte[] buf = new byte[65535];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        long received = 0;
        while (!socket.isClosed()) {
            try {
                p.setLength(buf.length);
                socket.receive(p);
                String[] cmd = new String(buf, 0, Math.min(p.getLength(), 80)).trim().split(" ");
                if (cmd.length == 4 && cmd[0].equals("push")) {
                    push(p, Integer.parseInt(cmd[1]), Long.parseLong(cmd[2]), Long.parseLong(cmd[3]));
                } else {
                    received += p.getLength();
                }
            } catch (SocketTimeoutException e) {
                if (received > 0) {
                    send(p, String.valueOf(received).getBytes());
                    received = 0;
                }
            } catch (Exception e) {
                // socket closed
            }
        }
    }

    private void push(DatagramPacket to, int block, long total, long bitsPerSec) throws Exception {
        long start = System.nanoTime();
        byte[] data = new byte[block];
        for (long sent = 0; sent < total; sent += block) {
            send(to, data);
            // paced to the asked rate: sent bits / rate must not run ahead of the elapsed time
            long ahead = sent * 8 * 1000 / Math.max(bitsPerSec, 1) - (System.nanoTime() - start) / 1000000;
            if (ahead > 0) Thread.sleep(ahead);
        }
    }

    private void send(DatagramPacket to, byte[] data) {
        try {
            socket.send(new DatagramPacket(data, data.length, to.getSocketAddress()));
        } catch (java.io.IOException e) {
            // peer gone
        }
    }

    public static void main(String[] args) throws Exception {
        new UdpPeer(args.length > 0 ? Integer.parseInt(args[0]) : 4444).run();
    }
}
