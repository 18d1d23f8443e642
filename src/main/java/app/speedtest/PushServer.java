/*
 * Runs a single-client TCP speed-test endpoint on a background thread while advertising the device
 * over UDP. After start() and startListening(), run() accepts one client on the port and inspects
 * its first read. A "push <blockSize> <totalBytes>" command makes the server stream filler blocks
 * back to the client, and any other first read starts counting the bytes the client sends. In both
 * cases a notifier thread reports the shared progress value to the PushListener every 100 ms until
 * run() finishes and sets ended. shutdown() may be called from the run thread or the streaming
 * thread, and ends everything by setting stopped, clearing sending and closing both sockets.
 */
package app.speedtest;

import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.Random;

public class PushServer extends Thread {

    /**
     * Cleared at the start of run() and set by shutdown(); ends run()'s main loop.
     */
    private boolean stopped = false;
    private boolean listening = false;
    private boolean connected = false;
    private boolean sending = false;
    /**
     * Set true only at the end of run() to stop the notifier thread, which resets it to false when
     * it starts.
     */
    private boolean ended = false;
    /**
     * Holds bytes written by streamData in push mode, or bytes received otherwise, and is read by
     * the notifier thread. It advances by whole blocks, so it can pass totalBytes.
     */
    private float progress = 0;
    /**
     * Set by the notifier after its final callback and exposed through getSendComplete().
     */
    private boolean sendComplete = false;
    /**
     * Set true at the end of run() to stop the broadcast loop.
     */
    private boolean terminated = false;

    /**
     * Opened in run() just before accept, and closed by shutdown() and again after the main loop.
     */
    ServerSocket serverSocket = null;
    Socket socket = null;

    /**
     * Set once a client connects; the write helpers do nothing while it is null.
     */
    private BufferedOutputStream output;

    /**
     * Shared by the TCP listener and the UDP broadcast.
     */
    private int port;
    private String host;
    /**
     * Destination of the UDP model broadcast.
     */
    private String address;

    private PushListener listener = null;

    public PushServer(final String hostname, final int port, final String address, final PushListener listener) {
        this.host = hostname;
        this.port = port;
        this.listener = listener;
        this.address = address;
    }

    private boolean isListening() {
        return listening;
    }

    private void enableListening() {
        listening = true;
    }

    private void disableListening() {
        listening = false;
    }

    private int getPort() {
        return port;
    }

    /**
     * Assumes the text already passed isPushCommand, since a missing or non-numeric token would
     * throw. For "push 1024 1048576" this returns 1024.
     */
    private int parseBlockSize(final String command) {
        final String parts[] = command.split("[ ]+");

        return Integer.valueOf(parts[1]);
    }

    /**
     * Same assumption as parseBlockSize; for "push 1024 1048576" this returns 1048576.0.
     */
    private float parseTotalBytes(final String command) {
        final String parts[] = command.split("[ ]+");

        return Float.valueOf(parts[2]);
    }

    /**
     * Accepts exactly three tokens separated by one or more spaces: the word push, an integer and
     * a float, as in "push 1024 1048576". A leading space yields an empty first token, so that
     * text is rejected.
     */
    private boolean isPushCommand(final String text) {
        final String parts[] = text.split("[ ]+");
        if (parts.length != 3) {
            return false;
        }

        if (!parts[0].equals("push")) {
            return false;
        }

        try {
            Integer.valueOf(parts[1]);
            Float.valueOf(parts[2]);
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public interface PushListener {
        /**
         * valid tells whether the first read was a push command, and progress is the shared byte
         * count. Every call made here passes false for transmitted.
         */
        void onPush(final boolean valid, final float progress, final boolean transmitted);
    }

    /**
     * Starts a thread that calls the listener about once per interval until run() sets ended. It
     * then makes one last call and sets sendComplete.
     */
    public void notifyPeriodically(final long milliseconds, final boolean success) {
        final Runnable r = new Runnable() {
            public void run() {
                long end;
                long start = 0;

                ended = false;
                sendComplete = false;

                while (!ended) {
                    end = System.nanoTime();
                    // The first pass only seeds start, so the first callback comes after one full
                    // interval.
                    if (start == 0) {
                        start = end;
                    }
                    if (nanosToMillis(end - start) >= milliseconds) {
                        start = end;
                        if (listener != null) {
                            listener.onPush(success, progress, false);
                        }
                        // Skipping the sleep lets the next pass reset its timing and then sleep
                        // one full interval before the next callback.
                        continue;
                    }

                    try {
                        Thread.sleep(milliseconds);
                    } catch (InterruptedException e) {
                        // NOP
                    }
                }

                if (listener != null) {
                    listener.onPush(success, progress, false);
                }

                sendComplete = true;
            }
        };

        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Streams filler blocks on a new thread until totalBytes have been counted or sending is
     * cleared. It then flushes and shuts the server down.
     */
    public void streamData(final int blockSize, final float totalBytes) {
        final Runnable r = new Runnable() {
            public void run() {
                // The buffer is capped at 65535 bytes, and larger blocks are written by reusing it
                // in writePayload. A blockSize of zero or less leaves no payload, so nothing is
                // sent.
                final byte[] payload = blockSize > 0 ? buildPayload(Math.min(blockSize, 65535)) : null;

                sending = payload != null;
                progress = 0;
                while (sending && progress < totalBytes) {
                    writePayload(payload, blockSize);
                    // Progress counts whole blocks, so with blockSize 1000 and totalBytes 2500
                    // three blocks go out and progress ends at 3000.
                    progress += blockSize;
                }
                flush();
                // Shutting down after the last block ends run(), which then sets ended and stops
                // the notifier.
                shutdown();
            }
        };

        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Sends one UDP datagram "1.0 M <model>" to address:port with spaces in the model replaced by
     * underscores, so a model "A B" is sent as "1.0 M A_B". If the socket cannot be created, the
     * later calls fail inside their catch blocks and nothing is sent.
     */
    private void sendModelBroadcast() {
        DatagramSocket broadcastSocket = null;
        try {
            broadcastSocket = new DatagramSocket();
        } catch (SocketException e) {
            e.printStackTrace();
        }

        try {
            broadcastSocket.setBroadcast(true);
        } catch (SocketException | NullPointerException e) {
            e.printStackTrace();
        }

        final String msg = String.format("1.0 M %s", Build.MODEL.replace(" ", "_"));
        final byte[] buffer = msg.getBytes();
        try {
            final DatagramPacket pkt = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(address), getPort());
            broadcastSocket.send(pkt);
        } catch(Exception e) {
            // NOP
        }
        if (broadcastSocket != null) {
            broadcastSocket.close();
        }
    }

    /**
     * Repeats the broadcast on its own thread until run() sets terminated.
     */
    public void startBroadcastLoop() {
        final Runnable r = new Runnable() {
            public void run() {
                final Random random = new Random();

                terminated = false;
                while(!terminated) {
                    sendModelBroadcast();

                    try {
                        // Waits between 500 and 1499 ms, since nextInt(1000) yields 0 to 999.
                        Thread.sleep(random.nextInt(1000) + 500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Until this sets the flag, run()'s loop makes no connection attempt.
     */
    public void startListening() {
        enableListening();
    }

    public void stopSending() {
        sending = false;
    }

    /**
     * Stops both the sender and run()'s loop, then closes the sockets. It is called from run(),
     * from the streaming thread and on any write failure.
     */
    public void shutdown() {
        stopped = true;

        final long start = System.nanoTime();
        stopSending();
        long end = start;
        // Polls every 100 ms, for at most one second, while a server socket exists before closing
        // the sockets.
        while (serverSocket != null && nanosToMillis(end - start) < 1000) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            end = System.nanoTime();
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        disableListening();
    }

    public long nanosToMillis(final long nanos) {
        return nanos / 1000000;
    }

    /**
     * Builds size-1 '0' characters followed by a newline, so size 4 gives "000\n". A size below 1
     * throws EmptyStackException.
     */
    public byte[] buildPayload(final int size) {
        final StringBuffer buf = new StringBuffer();
        if (size < 1) {
            throw new EmptyStackException();
        }

        for (int i=1; i < size; i++) {
            buf.append("0");
        }
        buf.append("\n");

        return buf.toString().getBytes();
    }

    /**
     * Opens the server socket and blocks in accept for one client, then reads with a 100 ms
     * timeout so that stopped is checked again regularly.
     */
    public void run() {
        super.run();

        stopped = false;
        connected = false;

        final byte[] buf = new byte[65535];
        Arrays.fill(buf, (byte) 0);

        startBroadcastLoop();

        boolean skip = false;
        boolean isPush = false;
        float received = 0;
        InputStream in = null;
        while (!stopped) {
            try {
                if (isListening()) {
                    if (!connected) {
                        // Only one client is served, because connected stays true afterwards and
                        // no new server socket is opened.
                        serverSocket = new ServerSocket(getPort());
                        socket = serverSocket.accept();
                        socket.setSoTimeout(100);
                        output = new BufferedOutputStream(socket.getOutputStream(), 65535);
                        in = new BufferedInputStream(socket.getInputStream(), 65535);
                        connected = true;
                    } else {
                        try {
                            final int num = in.read(buf);
                            if (num == -1) {
                                // End of stream from the client stops the server.
                                shutdown();
                                continue;
                            }

                            // Only the first chunk read is checked for a push command
                            if (!skip) {
                                // Newlines are dropped so that a command ending in a newline still
                                // parses.
                                final String text = new String(buf, 0, num, "UTF-8").replace("\n", "");
                                if (isPushCommand(text)) {
                                    isPush = true;
                                    notifyPeriodically(100, true);
                                    streamData(parseBlockSize(text), parseTotalBytes(text));
                                    isPush = true;
                                } else {
                                    notifyPeriodically(100, false);
                                }
                                skip = true;
                            }

                            // In a non-push session every read, the first one included, adds to
                            // received, which becomes the reported progress.
                            if (!isPush) {
                                received += num;
                                progress = received;
                            }
                        } catch (java.net.SocketTimeoutException e) {
                            // A timeout only means no data has arrived yet; looping again checks
                            // stopped.
                            continue;
                        }
                    }
                }
            } catch (java.lang.Exception e) {
                Log.e("WST", String.format("Unknown exception: %s", e.getMessage()));
                // Any other failure, including a failed bind or accept, stops the server.
                shutdown();
            }
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // These flags end the notifier and broadcast threads after the sockets are closed.
        ended = true;
        terminated = true;
    }

    /**
     * True once the notifier has made its final callback after run() ended.
     */
    public boolean getSendComplete() {
        return sendComplete;
    }

    /**
     * Writes to the buffered client stream. An IOException shuts the server down, and a missing
     * stream makes this a no-op.
     */
    public void writeBytes(final byte b[]) {
        try {
            if (output != null) {
                output.write(b);
            }
        } catch (IOException e) {
            shutdown();
        }
    }

    /**
     * Writes size bytes with a chunk that may be shorter than size. For blocks over 65535 bytes it
     * writes size-1 filler bytes from the chunk's '0' part in pieces of at most chunk.length-1,
     * then the chunk's final newline. With size 100000 and a 65535-byte chunk, pieces of 65534 and
     * 34465 bytes are followed by one newline byte. If sending is cleared partway through, the
     * loop stops but the newline is still written.
     */
    private void writePayload(final byte[] chunk, final int size) {
        if (size == chunk.length) {
            writeBytes(chunk);
            return;
        }
        int remaining = size - 1;
        while (sending && remaining > 0) {
            final int n = Math.min(remaining, chunk.length - 1);
            writeRange(chunk, 0, n);
            remaining -= n;
        }
        writeRange(chunk, chunk.length - 1, 1);
    }

    /**
     * Same failure handling as writeBytes, applied to a slice of the array.
     */
    private void writeRange(final byte b[], final int off, final int len) {
        try {
            if (output != null) {
                output.write(b, off, len);
            }
        } catch (IOException e) {
            shutdown();
        }
    }

    /**
     * Pushes buffered bytes to the client; a failure shuts the server down.
     */
    private void flush() {
        try {
            if (output != null) {
                output.flush();
            }
        } catch (IOException e) {
            shutdown();
        }
    }
}
