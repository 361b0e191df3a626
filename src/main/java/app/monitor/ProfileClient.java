/*
 * Keeps a line-based TCP connection to a server on the local host, reconnecting until stopped. The
 * run loop opens the socket, reports onConnected, forwards each received line to the listener, and
 * on end of stream or an I/O error reports onDisconnected, closes everything and retries after
 * reconnectDelayMillis. send writes through the current connection's writer on the serial executor
 * and drops messages while no connection is open. stopClient interrupts the thread and closes the
 * socket to break a blocked read, then waits for run to finish.
 */
package app.monitor;

import app.defect.AppLogger;
import app.tasks2.TaskCategory;
import executors.SerialExecutor;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.Executor;

public class ProfileClient extends Thread implements MessageSender {
	
	/**
	 * Volatile because stopClient closes it from another thread while run is blocked reading from
	 * it.
	 */
	private volatile Socket socket;
	private BufferedReader reader;
	/**
	 * Set by run after connecting and nulled after each disconnect; send treats null as no
	 * connection and drops the message.
	 */
	private PrintWriter writer;
    /**
     * Pause between failed connection attempts; setFastPolling switches it between 500 and 5000
     * ms.
     */
    private int reconnectDelayMillis = 5000;
    private AppLogger log = new AppLogger(TaskCategory.MONITOR);
    private ConnectionListener listener;
    /** Messages are written one at a time, in the order sent, each on a thread of its own. */
    private final Executor messageWriter = new SerialExecutor(write -> new Thread(write).start());

    public ProfileClient(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void send(String message) {
        // Read once, so the queued write keeps the writer of the connection it was sent on even if
        // run clears the field afterwards.
        PrintWriter out = this.writer;
        if (out == null) {
            return;
        }
        // Writes on a thread of its own, after the messages before it, so callers never block on
        // the socket.
        messageWriter.execute(() -> out.println(message));
    }
    
    public void setFastPolling(boolean fastPolling) {
        if (fastPolling) {
            this.reconnectDelayMillis = 500;
        } else {
            this.reconnectDelayMillis = 5000;
        }
    }
    
    public void startClient() {
        log.info(this, "user profile client is starting");
        // Thread.start may run only once, so a stopped client cannot be started again; a new
        // ProfileClient is needed.
        start();
    }
    
    public void stopClient() {
        log.info(this, "user profile client is stopping");
        // The interrupt alone does not end a blocking readLine; closing the socket below makes the
        // read throw so run can see the interrupt.
        interrupt();
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ex) {
            log.error(this, "unable to stop profile client", ex);
        } finally {
            socket = null;
            try {
                // Waits for run to finish its cleanup; called from the client thread itself, this
                // join would never return.
                join();
            } catch (InterruptedException ex) {
                log.error(this, "interrupted while waiting for profile client to terminate", ex);
            }
        }
    }
    
    @Override
    public void run() {
        InetAddress profileHost;
        log.info(this, "user profile client is connecting to server");
        
        try {
            profileHost = InetAddress.getByName("127.0.0.1");
        } catch (UnknownHostException ex) {
            profileHost = null;
            ex.printStackTrace();
        }
        // Each pass makes one connection attempt, serves it until it ends, then cleans up; the
        // interrupt flag is checked here and in the read loop.
        while (!Thread.currentThread().isInterrupted()) {
	        try {
	        	socket = new Socket(profileHost, 41256);
	        	socket.setKeepAlive(true);
	        	// Zero disables the read timeout, so readLine blocks until data arrives, the
	        	// stream ends or the socket is closed.
	        	socket.setSoTimeout(0);
	        	reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	        	// Autoflush makes each println go out at once.
	        	writer = new PrintWriter(socket.getOutputStream(), true);
	        } catch (IOException ex) {
                log.error(this, "connection refused - waiting for server to start");
	        }

            // If any step of the connect threw, one of these is still null, since the cleanup
            // below clears all three after every pass.
            if ((socket == null) || (reader == null) || (writer == null)) {
                try {
                    Thread.sleep(reconnectDelayMillis);
                } catch (InterruptedException ex) {
                    // keep the interrupt so the loop ends when the client is stopped
                    Thread.currentThread().interrupt();
                }
            } else {
                listener.onConnected();

                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        String line = reader.readLine();
                        if (line == null) { // server comms has been interrupted
                            break;
                        }
                        listener.onLine(line);
                    }
                } catch (IOException ex) {
                    log.info(this, "IO exception while waiting for data from server - reopening socket");
                    // Also reached when stopClient closes the socket. Cleanup follows, and the
                    // loop ends if the client was stopped.
                }
            }

            log.info(this, "work profile client has disconnected from the user profile server");

            // Fired after every pass, including failed attempts that never reported onConnected,
            // so listeners can see repeated disconnects.
            listener.onDisconnected();

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex1) { }
                reader = null;
            }

            if (writer != null) {
                writer.close();
                writer = null;
            }

            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ex) { }
                // Cleared so the next pass and stopClient both start from no connection.
                socket = null;
            }
        }
	}
}
