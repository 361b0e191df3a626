/*
 * Runs HTTP requests as messages on this task's queue: visit wraps a request and its callback in
 * an ExecuteTask, handleUnknownMessage runs it, and executeRequest opens an HttpsURLConnection,
 * writes the body, checks that the final host matches the requested one and builds an
 * HttpResponse. Response bodies are stored as strings, byte arrays or temp files according to
 * their Content-Type. The request's flags are then copied onto the response body. executeRequest
 * returns an error response without connecting unless isRunning reports true. The connect timeout
 * is shared by all requests on one transport, while each request supplies its own read timeout.
 */
package net.renvanix;

import app.store.Observer;

import acorn.core.LibraryLoader;
import acorn.core.SessionUtils;

import android.text.TextUtils;
import android.webkit.URLUtil;

import files.FirmwareFile;

import app.defect.AppLogger;
import app.defect.Subsystem;

import app.registry.PersistedValue;

import app.http2.HttpCallback;
import app.http2.HttpHeaders;
import app.http2.HttpMessage;
import app.http2.HttpMethods;
import app.http2.HttpRequest;
import app.http2.HttpResponse;
import app.http2.ProvisioningConfig;

import app.encoding.FormEncoder;
import app.encoding.OctetEntity;

import app.task.ManagedTask;
import app.task.Message2;
import app.task.TaskId;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Transport task that executes HTTP requests over HTTPS connections.
 */
public class HttpTransport extends ManagedTask implements Observer {
    /**
     * Used to log connection failures and OK responses that carry no data.
     */
    private final AppLogger log2 = new AppLogger(Subsystem.HTTP);
    /**
     * A message to execute an HTTP request.
     */
    private class ExecuteTask extends Message2 implements Runnable {
        HttpRequest request;
        HttpCallback callback;

        ExecuteTask(HttpRequest request, HttpCallback callback) {
            this.request = request;
            this.callback = callback;
        }

        @Override
        public void run() {
            HttpResponse response = executeRequest(request);
            // The callback first receives the response and this transport's id, and is then sent
            // as an event to the task named by its own id, so its owner gets the result through
            // its own queue.
            callback.complete(response, HttpTransport.this.getTaskId());
            sendEvent(callback.getTaskId(), callback);
        }
    }

    /**
     * Creates the local file that receives a downloaded response body.
     */
    private FirmwareFile createDownloadFile(URL requestUrl, HttpHeaders headers) {
        String filename = URLUtil.guessFileName(
            requestUrl.toString(),
            headers.getHeader("Content-Disposition"),
            headers.getHeader("Content-Type"));

        // A guessed name that resolves outside the temp directory is dropped. For example, with a
        // temp directory of /data/tmp/, a name like ../x would resolve to /data/x, fail the check
        // and be replaced by a generated name.
        if (filename != null
            && !isInsideDirectory(SessionUtils.getTempDirectory(), SessionUtils.getTempDirectory() + filename)) {
            filename = null;
        }

        if (filename == null) {
            // Reached both when no name could be guessed and when the guessed name was rejected
            // above.
            filename = LibraryLoader.getLibrary().getFileSystem().format("cog", ".dat", SessionUtils.getTempDirectory());

        } else {
            filename = SessionUtils.getTempDirectory() + filename;
        }
        return new FirmwareFile(filename);
    }

    /**
     * Canonical paths resolve .. segments and symbolic links before the comparison. The trailing
     * separator on the prefix keeps a base of /tmp/a from matching /tmp/ab/file. Any IOException
     * while resolving counts as outside.
     */
    private static boolean isInsideDirectory(String directory, String path) {
        try {
            String base = new File(directory).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The URL must use https, because the connection is cast to HttpsURLConnection.
     */
    private HttpsURLConnection openConnection(URL requestUrl, HttpRequest request) throws IOException {
        HttpsURLConnection conn = (HttpsURLConnection) requestUrl.openConnection();
        conn.setRequestMethod(HttpMethods.methodName(request.getMethod()));

        // set any provided headers
        HttpHeaders headers = request.getHeaders();
        // Each request header is copied as given. A Content-Type set here is replaced by the one
        // writeRequestBody sets when there is a body, because setRequestProperty overwrites
        // earlier values.
        for (Iterator<String> i = headers.getHeaderNames(); i.hasNext(); ) {
            String headerName = i.next();
            conn.setRequestProperty(headerName, headers.getHeader(headerName));
        }

        // With caching off, each response comes from the server.
        conn.setUseCaches(false);
        conn.setDoInput(true);

        return conn;
    }

    /**
     * Collects the whole stream in memory, 1 KB per read, until read returns -1. Octet-stream and
     * unrecognised types skip this and are streamed to a file instead.
     */
    private ByteArrayOutputStream readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int i;
        byte[] array = new byte[1024];
        while ((i = in.read(array)) != -1) {
            buf.write(array, 0, i);
        }
        return buf;
    }

    /**
     * Chooses storage by matching Content-Type prefixes in order. JSON, XML, HTML and message/http
     * become UTF-8 strings, application/octet-per becomes a byte array, and
     * application/octet-stream or any other type is saved to a temp file. With no Content-Type,
     * the body is left unset. The stream is closed in every case, including that early return.
     */
    private void handleResponseBody(URL requestUrl, HttpResponse response, InputStream in) throws IOException {
        HttpHeaders headers = response.getHeaders();
        String contentType = headers.getHeader("Content-Type");
        try {
            if (contentType == null) {
                return;
            }
            // Prefix matching accepts parameters, so application/json; charset=utf-8 takes this
            // branch.
            if (contentType.startsWith("application/json")) {
                response.getBody().setStringEntity(readAll(in).toString("UTF-8"));
                response.getBody().setJsonContentType();

            } else if (contentType.startsWith("text/xml")) {
                response.getBody().setStringEntity(readAll(in).toString("UTF-8"));
                response.getBody().setXmlContentType();

            } else if (contentType.startsWith("application/octet-per")) {
                response.getBody().setOctetEntity(OctetEntity.wrap(readAll(in).toByteArray()));
                response.getBody().setOctetPerContentType();

            } else if (contentType.startsWith("application/octet-stream")) {
                response.getBody().setFileEntity(saveStreamToFile(in, createDownloadFile(requestUrl, headers)));
                response.getBody().setContentType("application/octet-stream");

            } else if (contentType.startsWith("text/html")) {
                response.getBody().setStringEntity(readAll(in).toString("UTF-8"));
                response.getBody().setHtmlContentType();

            } else if (contentType.startsWith("message/http")) {
                response.getBody().setStringEntity(readAll(in).toString("UTF-8"));
                response.getBody().setHttpMessageContentType();
            } else {
                response.getBody().setFileEntity(saveStreamToFile(in, createDownloadFile(requestUrl, headers)));
                response.getBody().setContentType(contentType);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Entity types are 0 none, 1 string, 2 file, 3 byte array, 4 custom writer and 5 form map. The
     * method returns false for 0 or any unknown type, which tells executeRequest to call connect
     * itself. Fixed-length streaming sends the exact byte count as Content-Length, and it must be
     * set before getOutputStream opens the connection.
     */
    private boolean writeRequestBody(HttpMessage request, HttpURLConnection conn) throws IOException {
        if (request.getEntityType() != 0) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", request.getContentType());
        } else {
            return false;
        }

        OutputStream outStream = null;
        try {
            switch (request.getEntityType()) {
                case 1:
                    String requestBody = request.getStringBody();
                    if (requestBody != null) {
                        conn.setFixedLengthStreamingMode(requestBody.getBytes().length);
                        outStream = new BufferedOutputStream(conn.getOutputStream());
                        outStream.write(requestBody.getBytes(StandardCharsets.UTF_8));
                    }
                    return true;

                case 2:
                    FirmwareFile requestFile = request.getFile();
                    if (requestFile != null) {
                        conn.setFixedLengthStreamingMode((int) requestFile.length());
                        copyFileToStream(requestFile.getPath(), conn.getOutputStream());
                    }
                    return true;

                case 3:
                    byte[] bodyBytes = request.getOctetBody();
                    if (bodyBytes != null) {
                        conn.setFixedLengthStreamingMode(bodyBytes.length);
                        outStream = new BufferedOutputStream(conn.getOutputStream());
                        outStream.write(bodyBytes);
                    }
                    return true;

                case 4:
                    if (request.getCustom() != null) {
                        conn.setFixedLengthStreamingMode(request.getCustom().getTotalLength());
                        outStream = new BufferedOutputStream(conn.getOutputStream());
                        request.getCustom().writeContent(outStream);
                    }
                    return true;

                case 5:
                    HashMap<String, String> form = request.getForm();
                    // The form map is encoded into one string, whose byte length becomes the fixed
                    // body length.
                    String encodedForm = new FormEncoder().encode(form);
                    conn.setFixedLengthStreamingMode(encodedForm.getBytes().length);
                    outStream = new BufferedOutputStream(conn.getOutputStream());
                    outStream.write(encodedForm.getBytes(StandardCharsets.UTF_8));
                    return true;
            }
        } finally {
            // Closing the buffered stream flushes its remaining bytes into the connection. File
            // bodies bypass this, because copyFileToStream flushes after every chunk.
            if (outStream != null) {
                outStream.close();
            }
        }
        return false;
    }

    /**
     * Copies the file in 8 KB chunks, flushing after each write so every chunk reaches the
     * connection's stream. Only the file input is closed here; the output stream is left open.
     */
    private void copyFileToStream(String path, OutputStream osOut) throws IOException {
        BufferedOutputStream o = new BufferedOutputStream(osOut);
        InputStream is = new FileInputStream(path);
        try {
            byte[] buf = new byte[8192];
            int BUFF_SIZE = 1024 * 8;
            int numRead = 0;
            while ((numRead = is.read(buf, 0, BUFF_SIZE)) > 0) {
                o.write(buf, 0, numRead);
                o.flush();
            }
        } finally {
            is.close();
        }
    }

    //------------------< Private methods >------------------------------------------------------
    private String saveStreamToFile(InputStream in, FirmwareFile file) throws IOException {
        if (file.exists()) {
            file.deleteFile();
        }
        OutputStream out = new FileOutputStream(file.getPath());
        try {
            // Transfer bytes from in to out
            byte[] buf = new byte[8192];
            int BUFF_SIZE = 1024 * 8;
            int len;
            while ((len = in.read(buf, 0, BUFF_SIZE)) > 0) {
                out.write(buf, 0, len);
                out.flush();
            }
        } finally {
            out.close();
        }

        return file.getPath();
    }

    /**
     * Messages that reach this point are run as Runnables, such as the ExecuteTask queued by
     * visit, so the request executes during this task's message handling.
     */
    @Override
    protected void handleUnknownMessage(TaskId sender, Message2 msg) {
        ((Runnable) msg).run();
    }

    public HttpTransport(TaskId id) {
        super(id);
    }

    /**
     * Defaults to 30 seconds, can be changed only through setIndex and applies to every later
     * request.
     */
    private int connectTimeout = 30000;
    private final PersistedValue provisioningHostSetting =
        new PersistedValue("transportProvisioningHost",
            ProvisioningConfig.provisioningHost);

    /**
     * Sets the connect timeout in milliseconds; a negative value restores
     * the default and larger values are capped at 60 seconds.
     */
    @Override
    public void setIndex(int index) {
        // Example: -1 gives 30000, 90000 is capped to 60000, and 45000 is kept as it is.
        if (index < 0) {
            connectTimeout = 30000;
        } else if (index > 60000) {
            connectTimeout = 60000;
        } else {
            connectTimeout = index;
        }
    }

    /**
     * Executes an HTTP request and returns the response.
     *
     * @param request the HTTP request.
     */
    public HttpResponse executeRequest(HttpRequest request) {
        // Returns status 1 without opening any connection.
        if (!this.isRunning()) {
            return new HttpResponse(request.getSeqNum(), 1,
                "call AcoHttpTransport.open() first");
        }

        HttpsURLConnection conn = null;
        HttpResponse response;
        try {
            URL requestUrl = new URL(request.getUri());
            conn = openConnection(requestUrl, request);

            // Example: -1 becomes 10000 and 120000 is capped to 60000. A value of 0 passes
            // through, and setReadTimeout treats 0 as no timeout.
            int readTimeout = request.getTimeout();
            if (readTimeout < 0) {
                readTimeout = 10000;
            } else if (readTimeout > 60000) {
                readTimeout = 60000;
            }

            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);

            // send request body
            if (!writeRequestBody(request.getBody(), conn)) {
                // When a body is written, getOutputStream has already opened the connection.
                // Otherwise the connection is opened here.
                conn.connect();
            }

            // Confirm the host hasn't changed during the request, e.g. through a redirect.
            int respCode = conn.getResponseCode();
            // After getResponseCode, getURL reflects any redirect that was followed. Only hosts
            // are compared, so a redirect to another path on the same host is accepted. A
            // different host gives status 10, and neither the headers nor the body are read.
            if (requestUrl.getHost().equals(conn.getURL().getHost())) {
                response = new HttpResponse(respCode, request.getSeqNum());

                // The request body is released only once a response has arrived from the same
                // host. After an IOException or a host change, the body is kept.
                if (request.getBody().isDeleteAfterSend()) {
                    request.getBody().release();
                }

                // HttpURLConnection reports the status line under a null key, which is skipped.
                // Multiple values of one header are joined with commas.
                for (Map.Entry<String, List<String>> headerEntry : conn.getHeaderFields().entrySet()) {
                    if (headerEntry.getKey() != null) {
                        response.addHeader(headerEntry.getKey(), TextUtils.join(",", headerEntry.getValue()));
                    }
                }

                // Only 2xx responses have their body read; other codes return with headers only.
                if (respCode >= 200 && respCode < 300) {
                    handleResponseBody(conn.getURL(), response, new BufferedInputStream(conn.getInputStream()));
                }
            } else {
                response = new HttpResponse(request.getSeqNum(), 10, "host changed during the request");
            }

        } catch (IOException e) {
            // Timeouts and other IOExceptions, including any from getResponseCode, become status 3
            // carrying the exception message.
            log2.error(this, "IOException while connecting to server: "+e.getMessage());
            // Notify about this error.
            response = new HttpResponse(request.getSeqNum(), 3, e.getMessage());
        } finally {
            // Runs after handleResponseBody has read or saved the whole body, so disconnecting
            // here loses no data.
            if (conn != null)
                conn.disconnect();
        }

        // This only logs a warning, and the response is still returned.
        if (response.getStatus() == 200 && response.getBody().getEntityType() == 0) {
            log2.warn(this, "received OK response with no data for reuest seqno: "+request.getSeqNum());
        }

        HttpMessage body = response.getBody();
        // Applies to error responses as well as to server responses, whenever the response has a
        // body object.
        if (body != null) {
            body.setRegistration(request.getBody().isRegistration());
            body.setReliable(request.getBody().isReliable());
            body.setHighPriority(request.getBody().isHighPriority());
            body.setRetryable(request.getBody().isRetryable());
            body.setProxied(request.getBody().isProxied());
            body.setAdHoc(request.getBody().isAdHoc());
        }

        return response;
    }

    /**
     * Static, so it is shared by all transports. It goes up on each successful open and down on
     * each successful close, whatever the argument.
     */
    private static int activeCount = 0;

    @Override
    public boolean isOpen() {
        // A false result from the superclass changes nothing. A true result also increments
        // activeCount and calls activate on every such call.
        if (!super.isOpen()) {
            return false;
        }

        ++activeCount;
        super.activate();
        return true;
    }

    @Override
    public boolean close(boolean forceClose) {
        // activeCount is decremented only when the superclass close succeeds.
        if (!super.close(forceClose)) {
            return false;
        }
        --activeCount;
        return true;
    }

    /**
     * Executes an HTTP request and provides the response to the callback.
     */
    @Override
    public boolean visit(HttpRequest request, HttpCallback callback) {
        // A positive result from enqueueMsg means the message was queued. The response comes later
        // through the callback, not through this return value.
        return enqueueMsg(new ExecuteTask(request, callback)) > 0;
    }

}
