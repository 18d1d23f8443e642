/*
 * Runs one network throughput test per call on a background thread and keeps a running byte count
 * that other threads poll through getBytesTransferred(). Which constructor is used decides which
 * start method can work: buffered socket streams for startUpload, startPushDownload and sendBytes,
 * raw streams for the raw and stream tests, a DatagramSocket for the UDP tests, jcifs streams for
 * the SMB tests, and only a target for the iperf and CSV readers. Every start method resets
 * bytesTransferred, records startTime, sets running and starts a new thread. Most loops end when
 * stop() clears running or the count reaches targetBytes. Failures are mostly kept in error
 * instead of being thrown.
 */
package speedtest;

import android.util.Log;

import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.common.SMBRuntimeException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

public class TransferWorker {
    // Used to interrupt a running test
    boolean running = false;
    /**
     * Written by the worker thread and read from others through getBytesTransferred().
     */
    volatile long bytesTransferred = 0;
    /**
     * Set from System.nanoTime() when a test starts, so it is only meaningful as the base of a
     * difference with a later nanoTime reading.
     */
    long startTime = 0;
    /**
     * Holds the most recent failure of the running test; each new exception overwrites the
     * previous one, so only the last is kept.
     */
    IOException error = null;
    // A Timeout can occur in the download tests
    private boolean timedOut = false;

    private DatagramSocket socket;
    private DatagramPacket packet;
    private OutputStream rawOutput;
    private InputStream rawInput;
    private SmbFileOutputStream smbOutput;
    private SmbFileInputStream smbInput;
    /**
     * address and port are only used by startUdpDownload, which sends its request packet to them.
     */
    private InetAddress address;
    private int port;
    /**
     * Target rate in Mbit/s; the UDP tests multiply it by 1,000,000L to get bit/s.
     */
    private int rateMbps;

    BufferedInputStream input;
    BufferedOutputStream output;
    byte[] buffer;
    /**
     * Byte count at which a loop stops; uploads count whole buffers, so the final count can pass
     * it by up to one buffer length minus one byte.
     */
    long targetBytes;
    // The thread of a stream transfer, which has closed its stream once it ends.
    Thread thread;

    /**
     * Only sets the target; used for startIperfTest and startCsvTest, which read a process's
     * output instead of a socket.
     */
    public TransferWorker(long targetBytes_) {
        this.targetBytes = targetBytes_;
    }

    /**
     * Used by startUpload, startPushDownload and sendBytes, which need both streams of one
     * connection.
     */
    TransferWorker (BufferedInputStream input, BufferedOutputStream output, byte[] buffer, long targetBytes_){
        this.input = input;
        this.output = output;
        this.buffer = buffer;
        this.targetBytes = targetBytes_;
    }

    /**
     * Used by startDownload, startRawUpload, startStreamDownload and startStreamUpload; each reads
     * only one of the two streams.
     */
    public TransferWorker (InputStream rawInput, OutputStream rawOutput, byte[] buffer, long targetBytes_) {
        this.rawInput = rawInput;
        this.rawOutput = rawOutput;
        this.buffer = buffer;
        this.targetBytes = targetBytes_;
    }

    /**
     * The packet built here wraps buffer and points at address and port, so startUdpUpload can
     * send the same packet on every pass; startUdpDownload replaces it.
     */
    public TransferWorker(DatagramSocket socket, InetAddress address, int port, byte[] buffer, long targetBytes, int rateMbps) {
        this.socket = socket;
        this.address = address;
        this.port = port;
        this.buffer = buffer;
        this.targetBytes = targetBytes;
        this.packet = new DatagramPacket(buffer, buffer.length, address, port);
        this.rateMbps = rateMbps;
    }

    /**
     * Used by startSmbDownload and startSmbUpload.
     */
    TransferWorker (SmbFileInputStream smbInput, SmbFileOutputStream smbOutput, byte[] buffer, long targetBytes) {
        this.buffer = buffer;
        this.targetBytes = targetBytes;
        this.smbOutput = smbOutput;
        this.smbInput = smbInput;
    }

    /**
     * Writes the whole buffer repeatedly to output while draining any reply from input on the same
     * connection.
     */
    public void startUpload() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                bytesTransferred = 0;
                startTime = System.nanoTime();
                // Scratch space for reading replies; their content is discarded.
                byte[] buf = new byte[1024];

                running = true;
                // A failed write is recorded in error and the loop goes on, still adding a full
                // buffer to the count.
                while (running && bytesTransferred < targetBytes) {
                    try {
                        output.write(buffer);
                    } catch (IOException e) {
                        error = e;
                    }
                    // Flushes only before the last write is counted; with buffer length 1000 and
                    // target 2500, the writes at counts 0 and 1000 are not flushed, the one at
                    // 2000 is (2000 + 1000 >= 2500), and the count ends at 3000.
                    if (bytesTransferred + buffer.length >= targetBytes){
                        try {
                            output.flush();
                        } catch (IOException e) {
                            error = e;
                        }
                    }
                    bytesTransferred +=  buffer.length;

                    try {
                        // Reads only when bytes are already available, so an empty input never
                        // blocks the sending loop; at most 1024 bytes are consumed per pass.
                        if (input.available() > 0){
                            input.read(buf);
                        }
                    } catch (SocketTimeoutException e) {
                        // Nothing to do here other than continue
                    } catch (IOException e) {
                        error = e;
                    }

                }
            }
        };

        (new Thread(r)).start();
    }
    /**
     * Only clears the flag; a loop sees it at its next check, so a read or write that is blocked
     * finishes first.
     */
    public void stop() {
        running = false;
    }

    public IOException getError() {
        return error;
    }
    public long getBytesTransferred() {
        return bytesTransferred;
    }
    public boolean isTimedOut() {
        return timedOut;
    }

    /**
     * Used outside the test threads to send one message synchronously; returns true once the bytes
     * are written and flushed, otherwise logs the exception and returns false.
     */
    public boolean sendBytes (byte[] byteArray){
        try {
            this.output.write(byteArray);
            this.output.flush();
            return true;
        }
        catch (IOException ex){
            String message = String.format("Latency: Server cannot be reached on workarounded way: %s", ex.getMessage());
            Log.e ("WST", message);
        }

        return false;
    }
    public void setTimedOut(boolean timedOut) {
        this.timedOut = timedOut;
    }

    /**
     * Asks the peer to push data with a text command, then counts the bytes read back until the
     * target is reached.
     */
    public void startPushDownload(){
        Runnable r = new Runnable() {
            @Override
            public void run() {
                bytesTransferred = 0;
                startTime = System.nanoTime();
                int bufSize = 4096;
                byte[] buf = new byte[bufSize];

                running = true;
                // Send first the download request to "server"
                try {
                    StringBuffer command = new StringBuffer();
                    // With a 8192-byte buffer and a 10,000,000-byte target, the command is "push
                    // 8192 10000000" followed by a newline.
                    command.append (String.format( "push %s %s\n", buffer.length, targetBytes));
                    output.write(command.toString().getBytes());
                    output.flush();
                } catch (IOException e) {
                    error = e;
                }
                // Read file
                try {
                    // The first read is done apart from the loop so that a timeout here, before
                    // any data arrives, gets a message saying the peer may not support the
                    // download request.
                    int byteRead = input.read(buf);
                    bytesTransferred += byteRead;
                } catch (SocketTimeoutException e) {
                    error = new SocketTimeoutException("Remote server does not support download method or timeout reached");
                } catch (IOException e) {
                    error = e;
                }
                // Inside the loop a timeout keeps the original exception and the loop retries the
                // read.
                while (running && bytesTransferred < targetBytes) {
                    try {
                        int byteRead = input.read(buf);
                        // End of stream ends the loop with the error set.
                        if (byteRead == -1) {
                            error = new IOException("The end of the source stream has been reached, peer possible closed the connection");
                            break;
                        }
                        bytesTransferred += byteRead;
                    } catch (SocketTimeoutException e) {
                        error = e;
                    }
                    catch (IOException e) {
                        error = e;
                    }

                }
            }
        };
        (new Thread(r)).start();
    }

    /**
     * Reads rawInput into a scratch array the size of buffer and counts the bytes until the
     * target, end of stream or stop().
     */
    public void startDownload() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                bytesTransferred = 0;
                startTime = System.nanoTime();

                int byteRead = 0;
                running = true;
                byte[] buf = new byte[buffer.length];
                while (running && bytesTransferred < targetBytes) {
                    try {
                        byteRead = rawInput.read(buf);
                        // End of stream ends the loop with the error set; a failed read adds
                        // nothing.
                        if (byteRead == -1) {
                            error = new IOException("The end of the source stream has been reached. Try to run an upload test before downloading");
                            break;
                        }
                        bytesTransferred += byteRead;
                    }
                    catch (IOException e) {
                        error = e;
                    }

                }
            }
        };
        (new Thread(r)).start();
    }

    /**
     * Writes the whole buffer to rawOutput until the count reaches the target, then flushes once.
     */
    public void startRawUpload() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                bytesTransferred = 0;
                startTime = System.nanoTime();

                running = true;
                while (running && bytesTransferred < targetBytes) {
                    try {
                        rawOutput.write(buffer);
                    } catch (IOException e) {
                        error = e;
                    }
                    bytesTransferred +=  buffer.length;
                }

                try {
                    // The single flush after the loop pushes out any bytes the stream still holds;
                    // a failure here also lands in error.
                    rawOutput.flush();
                } catch (IOException e) {
                    error = e;
                }
            }
        };

        (new Thread(r)).start();
    }

    /**
     * Reads the output of an already started iperf process line by line and turns the per-interval
     * transfer figures into a byte count.
     */
    public void startIperfTest(Process process, int streams) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String regEx = ".*(sec *)([0-9]*\\.[0-9]*|.[0-9]*)( .*Bytes)(.*bits/sec).*";
                // With several streams only the summed lines, which contain SUM, are counted, so
                // each interval is added once instead of once per stream.
                if (streams > 1) {
                    regEx = ".*SUM.*(sec *)([0-9]*\\.[0-9]*|.[0-9]*)( .*Bytes)(.*bits/sec).*";
                }
                Pattern r = Pattern.compile(regEx);
                bytesTransferred = 0;
                startTime = System.nanoTime();
                InputStreamReader isReader = new InputStreamReader(process.getInputStream());
                BufferedReader reader = new BufferedReader(isReader);
                String line = null;
                running = true;
                try {
                    // The line is read before running is checked, so after stop() one more line is
                    // consumed before the loop ends.
                    while((line=reader.readLine()) != null && running) {
                        // A line with Done, sender or receiver sets the count straight to the
                        // target, marking the test complete.
                        if (line.contains("Done") || line.contains("sender") || line.contains("receiver")) {
                            bytesTransferred = targetBytes;
                        } else {

                            Matcher m = r.matcher(line);
                            if (m.matches() && m.groupCount() >= 3) {
                                try {
                                    // Group 2 is the amount and group 3 its unit text; 2.5 with
                                    // MBytes gives 2,500,000 bytes, while 512 with KBytes gives
                                    // 512,000 bytes.
                                    long bytesRead = Math.round(Float.valueOf(m.group(2).trim()) * 1000 * 1000);
                                    if (m.group(3).contains("KBytes")) {
                                        bytesRead = Math.round(Float.valueOf(m.group(2).trim()) * 1000);
                                    }
                                    bytesTransferred += bytesRead;
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    // Rethrowing as IOException sends a parse failure to the outer
                                    // catch, which records it and ends the reading loop.
                                    throw new IOException (ex.getMessage());
                                }

                            }
                        }
                    }
                } catch (IOException e) {
                    error = e;
                    e.printStackTrace();
                }
            }
        };
        (new Thread(r)).start();
    }

    /**
     * Reads comma-separated lines from a process's output and takes the eighth field of each line
     * as a byte amount.
     */
    public void startCsvTest(Process process) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                bytesTransferred = 0;
                startTime = System.nanoTime();
                InputStreamReader isReader = new InputStreamReader(process.getInputStream());
                BufferedReader reader = new BufferedReader(isReader);
                String line = null;
                running = true;
                try {
                    while((line=reader.readLine()) != null && running) {
                        String[] lines = line.split(",");
                        // Index 7 is the eighth comma-separated field; Long.valueOf throws
                        // NumberFormatException if it is not a whole number.
                        long start = Long.valueOf(lines[7]);
                        // With a target of 5000, a value of 1000 adds 1000 to the count, while a
                        // value of 6000 sets the count to 5000.
                        if (start < targetBytes){
                            bytesTransferred += start;
                        }
                        else bytesTransferred = targetBytes;
                    }
                } catch (IOException e) {
                    error = e;
                    e.printStackTrace();
                }
            }
        };
        (new Thread(r)).start();
    }

    /**
     * Same loop as startDownload, but reads from the jcifs input stream.
     */
    public  void startSmbDownload() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                bytesTransferred = 0;
                startTime = System.nanoTime();

                int byteRead = 0;
                running = true;
                byte[] buf = new byte[buffer.length];
                while (running && bytesTransferred < targetBytes) {
                    try {
                        byteRead = smbInput.read(buf);
                        if (byteRead == -1) {
                            error = new IOException("The end of the source stream has been reached. Try to run an upload test before downloading");
                            break;
                        }
                        bytesTransferred += byteRead;
                    }
                    catch (IOException e) {
                        error = e;
                    }

                }
            }
        };
        (new Thread(r)).start();
    }

    /**
     * Same loop as startRawUpload, but writes to the jcifs output stream and flushes it after the
     * loop.
     */
    public void startSmbUpload() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                bytesTransferred = 0;
                startTime = System.nanoTime();

                running = true;

                while (running && bytesTransferred < targetBytes) {
                    try {
                        smbOutput.write(buffer);
                    } catch (IOException e) {
                        error = e;
                    }
                    bytesTransferred +=  buffer.length;
                }

                try {
                    smbOutput.flush();
                } catch (IOException e) {
                    error = e;
                }

            }
        };
        (new Thread(r)).start();
    }

    /**
     * Like startDownload, but also turns the unchecked SMBRuntimeException into an IOException in
     * error, and closes rawInput when the loop ends; the thread is kept in the thread field.
     */
    public void startStreamDownload() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                bytesTransferred = 0;
                startTime = System.nanoTime();

                int byteRead = 0;
                running = true;
                byte[] buf = new byte[buffer.length];
                while (running && bytesTransferred < targetBytes) {
                    try {
                        byteRead = rawInput.read(buf);
                        if (byteRead == -1) {
                            error = new IOException("The end of the source stream has been reached. Try to run an upload test before downloading");
                            break;
                        }
                        bytesTransferred += byteRead;
                    }
                    catch (IOException e) {
                        error = e;
                    } catch (SMBRuntimeException e){
                        e.printStackTrace();
                        error = new IOException(e.getMessage());
                    }

                }

                // Closing happens after the loop on every exit path, including end of stream and
                // stop(); a failure to close is only printed.
                try {
                    rawInput.close();
                } catch (IOException | SMBApiException e) {
                    e.printStackTrace();
                }
            }
        };
        (thread = new Thread(r)).start();
    }

    /**
     * Like startRawUpload, with SMBRuntimeException handled, and the stream is both flushed and
     * closed once the loop ends.
     */
    public void startStreamUpload() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                bytesTransferred = 0;
                startTime = System.nanoTime();

                running = true;

                while (running && bytesTransferred < targetBytes) {
                    try {
                        rawOutput.write(buffer);
                    } catch (IOException e) {
                        error = e;
                    } catch (SMBRuntimeException e){
                        e.printStackTrace();
                        error = new IOException(e.getMessage());
                    }
                    bytesTransferred +=  buffer.length;
                }

                // close follows flush inside one try, so if flush fails the stream is not closed.
                try {
                    rawOutput.flush();
                    rawOutput.close();
                } catch (IOException e) {
                    error = e;
                } catch (SMBRuntimeException e){
                    e.printStackTrace();
                    error = new IOException(e.getMessage());
                }

            }
        };
        (thread = new Thread(r)).start();
    }

    /**
     * Sends one request datagram asking the peer to push data at the given rate, then counts the
     * bytes of each datagram received.
     */
    public void startUdpDownload() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                bytesTransferred = 0;
                startTime = System.nanoTime();

                byte [] buf = new byte[4096];
                running = true;
                // Send first the download request to server
                long rateBitsPerSec = rateMbps * 1000000L;
                // rateBitsPerSec is computed with a long multiplication, so 3000 Mbit/s gives
                // 3,000,000,000, which does not fit in an int.
                try {
                    StringBuffer command = new StringBuffer();
                    // The request carries block size, total bytes and the rate in bit/s,
                    // separated by spaces and ended by a newline.
                    command.append (String.format( "push %s %s %s\n", buffer.length, targetBytes, rateBitsPerSec));
                    byte[] data = command.toString().getBytes();
                    packet = new DatagramPacket(data, data.length, address, port);
                    socket.send (packet);
                } catch (IOException e) {
                    error = e;
                }
                // The first reply is received into a separate 4096-byte array; its length is added
                // to the count like any later datagram.
                packet = new DatagramPacket(buf, buf.length);
                // Read file
                try {
                    socket.receive(packet);
                    int byteRead = packet.getLength();
                    bytesTransferred += byteRead;
                } catch (SocketTimeoutException e) {
                    error = new SocketTimeoutException("Remote server does not support download method or timeout reached");
                } catch (IOException e) {
                    error = e;
                }
                // From here on, datagrams are received into buffer, so each one is capped at
                // buffer.length bytes.
                packet = new DatagramPacket(buffer, buffer.length);
                try {
                    // The first receive above waits with whatever timeout the socket already had;
                    // the 1000 ms timeout only applies to the loop.
                    socket.setSoTimeout(1000);
                } catch (SocketException e) {
                    e.printStackTrace();
                }
                while (running && bytesTransferred < targetBytes) {
                    try {
                        socket.receive(packet);
                        int byteRead = packet.getLength();
                        // An empty datagram records an error but does not end the loop.
                        if (byteRead <= 0) {
                            error =new IOException("The end of the source stream has been reached, peer possible closed the connection");
                        }
                        bytesTransferred += byteRead;
                    } catch (SocketTimeoutException e) {
                        // A second without any datagram is treated as the end of the stream: the
                        // flag is set for isTimedOut() and the loop ends without setting error.
                        setTimedOut(true);
                        break;
                    } catch (IOException e) {
                        error = e;
                    }

                }
            }
        };
        (new Thread(r)).start();
    }

    /**
     * Sends the prepared packet repeatedly and paces itself by holding back sends while the
     * average rate since the start is at or above rateMbps.
     */
    public void startUdpUpload() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                bytesTransferred = 0;
                startTime = System.nanoTime();
                long lastTime = startTime;

                running = true;
                int count = 0;
                long bitsPerSec = 0;
                long rateBitsPerSec = rateMbps * 1000000L;
                while (running && bytesTransferred < targetBytes) {
                    // Only send while the measured rate is below the target
                    if (bitsPerSec < rateBitsPerSec) {
                        try {
                            socket.send(packet);
                        } catch (IOException e) {
                            error = e;
                        }
                        bytesTransferred +=  buffer.length;
                        count ++;
                    }
                    long time = System.nanoTime();
                    // The rate is recomputed when more than 1 ms has passed since the last check,
                    // or once more than 10 datagrams have been sent, since count keeps growing.
                    if ( SpeedTestClient.nanosToMillis(time - lastTime) > 1 || count > 10) {
                        long elapsedMillis = SpeedTestClient.nanosToMillis(time - startTime);
                        if ( elapsedMillis > 0){
                            // Integer arithmetic: 1,250,000 bytes after 100 ms give 10,000,000 /
                            // 100 * 1000 = 100,000,000 bit/s, so with rateMbps 50 sending pauses
                            // until the average drops below 50,000,000.
                            bitsPerSec = bytesTransferred * 8 / elapsedMillis * 1000;
                        }
                        lastTime = time;
                    }
                }
            }
        };
        (new Thread(r)).start();
    }

}
