package com.drarotec.policy.monitor;

import app.defect.AppLogger;
import app.monitor.ConnectionListener;
import app.monitor.MessageSender;
import app.tasks2.TaskCategory;

import executors.SerialExecutor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executor;

/**
 * User profile server.
 */
public class ProfileServer extends Thread implements MessageSender {

    /**
     * Set only by startServer and nulled after a clean close in stopServer, so the accept loop can
     * tell a deliberate shutdown from a real error.
     */
    private ServerSocket serverSocket;
    /**
     * At most one client at a time: a newer connection closes and replaces the older one. Both the
     * accept thread and the client thread reset it, so callers read it into a local first.
     */
    private ProfileConnection connection;
    private AppLogger log = new AppLogger(TaskCategory.MONITOR);
    private final ConnectionListener listener;

    /**
     * Instantiate a new profile server.
     */
    ProfileServer(ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * @see method definition docs in MessageSender
     */
    @Override
    public void send(String line) {
        // Read once into a local so a concurrent reset to null cannot slip in between the check
        // and the call.
        ProfileConnection current = connection;
        if (current != null) {
            // With no client connected the line is dropped.
            current.writeLine(line);
        }
    }

    /**
     * Start the server.
     *
     * @return True if the server was successfully started.
     */
    boolean startServer() {
        log.info(this, "starting profile server");

        try {
            // Bound to the loopback address on port 41256, so only processes on the same device
            // can connect. A backlog of 0 lets ServerSocket pick its default queue length.
            serverSocket = new ServerSocket(41256, 0, InetAddress.getLoopbackAddress());
        } catch (IOException ioe) {
            log.error(this, "unable to start profile server", ioe);
        }

        // The accept thread starts only when the bind succeeded; a failed bind is logged and
        // returned as false.
        if (serverSocket != null) {
            start();
        }

        return (serverSocket != null);
    }

    /**
     * Stop the server.
     */
    void stopServer() {
        log.info(this, "stopping profile server");

        // If there is an active client connection, make sure it's terminated before
        // the server socket is closed.

        ProfileConnection current = connection;
        if (current != null) {
            current.closeConnection();
            connection = null;
        }

        try {
            serverSocket.close();
            // Nulling here makes run() log the exception thrown out of accept() as a normal stop,
            // not an error.
            serverSocket = null;
        } catch (IOException ioe) {
            log.error(this, "unable to stop profile server", ioe);
        } finally {
            // Closing the socket wakes a blocked accept(), and the nulled socket or the interrupt
            // ends the loop. The join makes this method return only after the accept thread is gone.
            interrupt();

            try {
                join();
            } catch (InterruptedException ie) {
                log.error(this, "interrupted while waiting for profile server to terminate", ie);
            }
        }
    }

    @Override
    public void run() {
        log.info(this, "user profile server is running");

        while (true) {
            // An interrupt alone does not wake a blocked accept(), which is why stopServer also
            // closes the socket. The socket is read once, as stopServer may null it at any time.
            ServerSocket server = serverSocket;
            if (Thread.currentThread().isInterrupted() || server == null) {
                break;
            }

            try {
                server.setReuseAddress(true);
                // Timeout 0 means accept() waits with no limit.
                server.setSoTimeout(0);

                Socket socket = server.accept();
                socket.setKeepAlive(true);
                // No read timeout: readLine in the client thread blocks until data arrives, the
                // stream ends or the socket is closed.
                socket.setSoTimeout(0);

                ProfileConnection current = connection;
                if (current != null) {
                    // The previous client is closed and its thread joined before the new one
                    // starts.
                    current.closeConnection();
                    connection = null;
                }

                ProfileConnection newConnection = new ProfileConnection(socket);
                connection = newConnection;
                newConnection.start();
            } catch (IOException ioe) {
                if (serverSocket != null) {
                    log.error(this, "error in connection to user profile", ioe);
                } else {
                    log.info(this, "profile server stopped");
                }
            }
        }
    }

    private class ProfileConnection extends Thread {

        private Socket socket;
        private BufferedReader reader;
        private PrintWriter writer;
        /** Lines are written one at a time, in the order sent, each on a thread of its own. */
        private final Executor lineWriter = new SerialExecutor(write -> new Thread(write).start());

        ProfileConnection(Socket socket) {
            this.socket = socket;

            try {
                // Both streams use the platform default charset, and the writer flushes on every
                // println. If opening a stream fails, that field stays null.
                reader = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
                writer = new PrintWriter(this.socket.getOutputStream(), true);
            } catch (IOException ioe) {
                log.error(this, "error in connection to user profile", ioe);
            }
        }

        /**
         * Closing the socket makes a blocked readLine fail, so the thread reaches its interrupt
         * check. The join waits for the cleanup at the end of run().
         */
        void closeConnection() {
            log.info(this, "closing connection to user profile client");

            Socket current = socket;
            if (current != null) {
                try {
                    current.close();
                } catch (IOException ioe) {
                    log.error(this, "error closing connection to user profile", ioe);
                }
            }

            socket = null;
            interrupt();

            try {
                join();
            } catch (InterruptedException ie) {
                log.error(
                        this,
                        "interrupted while waiting for connection to profile client to"
                        + " terminate",
                        ie
                );
            }

            log.info(this, "user profile client connection closed");
        }

        void writeLine(final String line) {
            final PrintWriter out = writer;
            if (out == null) {
                return;
            }

            // Each line is written on a thread of its own, after the lines before it, so the caller
            // never waits on the socket.
            lineWriter.execute(() -> out.println(line));
        }

        @Override
        public void run() {
            log.info(this, "user profile client is connected");

            // The listener gets onConnected once per client, then onLine for each line and
            // onStopped at end of stream.
            listener.onConnected();

            while (true) {
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }

                try {
                    String line = reader.readLine();
                    if (line == null) {
                        log.info(this, "end of file detected, user profile client is gone");

                        listener.onStopped();
                        // Sets this thread's interrupt flag so the loop exits on its next check
                        // and runs the cleanup below.
                        Thread.currentThread().interrupt();
                    } else {
                        listener.onLine(line);
                    }
                } catch (IOException ioe) {
                    log.error(this, "error in connection to user profile", ioe);
                    // A broken connection keeps failing, so the loop ends and the cleanup below runs.
                    Thread.currentThread().interrupt();
                }
            }

            // Reached both when the client leaves and when closeConnection interrupts. Each
            // resource is closed once and then cleared.
            BufferedReader currentReader = reader;
            if (currentReader != null) {
                try {
                    currentReader.close();
                } catch (IOException ignored) {
                }

                reader = null;
            }

            PrintWriter currentWriter = writer;
            if (currentWriter != null) {
                currentWriter.close();
                writer = null;
            }

            Socket currentSocket = socket;
            if (currentSocket != null) {
                try {
                    currentSocket.close();
                } catch (IOException ignored) {
                }

                socket = null;
            }

            log.info(this, "user profile client has disconnected");

            // With the slot empty, relayLine drops output until the next client connects.
            connection = null;
        }
    }
}
