package app.http2;

import acorn.core.SessionUtils;
import acorn.core.UuidGenerator;
import app.defect.AppLogger;
import app.defect.Subsystem;
import app.registry.PersistedValue;
import app.registry.RegistryListener;
import app.store.Observer;
import app.util.Hmac;
import codec.JsonEncoder;
import errors.HostNotSetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/**
* The message queue is responsible for sending requests. The input to this
* component is the in-order list of messages, with the earliest message first.
*/
public abstract class AbstractMessageQueue implements ResponseHandler
{
    protected static final AppLogger LOG            = new AppLogger(Subsystem.TRANSPORT);
    /**
     * Every started queue. sendPendingAll and getPendingCount walk it under the class lock.
     */
    private static final ArrayList   activeQueues   = new ArrayList();
    private static ConnectionType    currentNetwork = ConnectionType.NONE;

    /**
     * Holds the server host. An empty value means not yet provisioned, and only retryable messages
     * can then be sent.
     */
    PersistedValue                   serverTokenSetting;
    final Sequencer                  sequencer;
    final HttpTransport              environment;
    private final Observer           channel;
    private final PersistedValue     sessionIdSetting;

    /**
    * When the server setting changes, try again to send the pending messages.
    */

    private final RegistryListener lifecycleListener  = new RegistryListener()
                                                      {
                                                          @Override
                                                          public void onNotify()
                                                          {
                                                              // A change to the server token setting retries all
                                                              // queues, since the host may now be available.
                                                              sendPendingAll();
                                                          }
                                                      };

    AbstractMessageQueue(final HttpTransport environment, final Observer transport)
    {
        // Both values persist and default to the empty string.
        this.sessionIdSetting = new PersistedValue("transportSessionID", "");
        this.channel = transport;
        this.environment = environment;
        this.serverTokenSetting = new PersistedValue("TSIPAA", "");
        this.sequencer = Sequencer.create();
    }

    /**
    * Send all outstanding messages
    */

    static synchronized void sendPendingAll()
    {
        // A HostNotSetException from one queue is logged, and queues later in the list are still
        // tried this round.
        for (final Object queue : activeQueues)
        {
            final AbstractMessageQueue amq = (AbstractMessageQueue) queue;

            try
            {
                if (amq.canSend())
                {
                    amq.sendNext();
                }
            }
            catch (HostNotSetException t)
            {
                LOG.error(AbstractMessageQueue.class, "host not set yet, waiting for registration message to be sent and response to be received");
            }
        }
    }

    /**
    * Set the transport to use the specified network.
    * @param connectionType the network connection type
    */
    static void setNetwork(final ConnectionType connectionType)
    {
        currentNetwork = connectionType;
        // Only a change to a real network triggers sending.
        if (!connectionType.equals(ConnectionType.NONE))
        {
            sendPendingAll();
        }
    }

    /**
     * The key is the stored token (provisioning token for retryable messages, server token
     * otherwise) followed by the per-request client token. Example: stored "k1" and client token
     * "u9" give "k1u9". An empty stored token gives a key exactly as long as the client token.
     */
    private String buildAuthToken(final boolean isTransient, final String timestamp)
    {
        final PersistedValue hmacKey = (isTransient ? new PersistedValue("provisioningServerToken", "") : new PersistedValue("acornServerToken", ""));
        return hmacKey.get() + timestamp;
    }

    static synchronized int getPendingCount()
    {
        int pending = 0;

        for (final Object queue : activeQueues)
        {
            final AbstractMessageQueue amq = (AbstractMessageQueue) queue;
            pending += amq.pendingCount();
        }

        return pending;
    }

    /**
     * Requests always use HTTPS.
     */
    private String buildBaseUrl(final String host)
    {
        return "https://" + host;

    }

    /**
    * Static method to kill all message queues.
    */
    public static void clearAll()
    {
        // Only empties the list. The queues are not shut down and their listeners stay registered.
        activeQueues.clear();
    }

    private void setSessionId(final String sessionId)
    {
        sessionIdSetting.set(sessionId);
    }

    // Common methods

    void shutdown()
    {
        /*
        * Clear queue is implemented by each queue to free the objects of the queue.
        */
        clearQueue();
        // Removed from the active list so sendPendingAll no longer reaches this queue.
        synchronized (AbstractMessageQueue.class)
        {
            activeQueues.remove(this);
        }
        channel.close(false);
        serverTokenSetting.unregister();
    }

    /**
    * When the http layer responds, we verify the response signature, report the
    * response and then let the queue handle it. After a 200 response any other
    * pending messages are processed.
    */
    @Override
    public void onResponse(final HttpResponse response, final HttpRequest request)
    {
        // Any failed check turns the status into -1 with a diagnostic. Ad hoc bodies and responses
        // that are already local errors skip the checks.
        int httpStatus = response.getStatus();
        // 1. Verify the message origin unless the body is ad hoc or a local error occurred
        if (!response.getBody().isAdHoc() && httpStatus != -1)
        {

            // 1.1 Fail the response if the client token is missing

            final String sourceCtoken = request.getHeaders().get("X-CTOKEN");

            // The client token is read back from the request, because the response signature is
            // keyed with it.
            if (sourceCtoken == null)
            {
                response.setDiagnostic("the client could not retrieve the client integrity token from the original request");
                httpStatus = -1;
            }
            else
            {
                // 1.2 Build the key from the stored server token and the client token

                final String serverKey = buildAuthToken(response.getBody().isRetryable(), sourceCtoken);

                // The lengths are equal only when the stored server token is empty, since the key
                // is the token plus the client token.
                if (serverKey.length() == sourceCtoken.length())
                {
                    response.setDiagnostic("the server integrity token is unavailable");
                    httpStatus = -1;
                }
                else
                {
                    final String serverHmac = response.getHeaders().get("X-HMAC");

                    if (serverHmac == null)
                    {
                        // 1.3 Fail the response if the signature is missing

                        response.setDiagnostic("the server did not provide a message integrity signature");
                        httpStatus = -1;
                    }
                    else
                    {
                        String hmac = null;

                        // Compute the HMAC signature for the string (1) and octet (3) bodies

                        switch (response.getBody().getEntityType())
                        {
                            // Only string and octet bodies produce a signature. For any other
                            // entity type, hmac stays null and the check fails.
                            case 1:
                                hmac = Hmac.computeHmac(response.getBody().getStringBody(), serverKey);
                                break;
                            case 3:
                                // The octet body is signed in its Arrays.toString form. For
                                // example, bytes {1, 2} become "[1, 2]", the same form sendRequest
                                // uses.
                                hmac = Hmac.computeHmac(Arrays.toString(response.getBody().getOctetBody()), serverKey);
                                break;
                        }

                        // Compare the resulting HMAC signature with the X-HMAC included in the server response

                        if (hmac == null || !hmac.equals(serverHmac))
                        {
                            response.setDiagnostic("the integrity check failed, the server response has been tampered with");
                            httpStatus = -1;
                        }
                    }
                }
            }
        }
        // Report the HTTP response to the underlying HttpTransport.
        environment.handleResponse(httpStatus, response, request);

        // 2. On success store the session id and the server sequence number
        if (httpStatus >= 200 && httpStatus < 300)
        {
            // The upper-case header name is checked first. The header is removed once stored, so
            // later consumers do not see it.
            if (response.getHeaders().contains("X-SID"))
            {
                setSessionId(response.getHeaders().get("X-SID"));
                response.removeHeader("X-SID");
            }
            else if (response.getHeaders().contains("x-sid"))
            {
                setSessionId(response.getHeaders().get("x-sid"));
                response.removeHeader("x-sid");
            }

            if (response.getHeaders().contains("X-SSEQ"))
            {
                final String seq = response.getHeaders().get("X-SSEQ");
                // A non-numeric X-SSEQ throws NumberFormatException after
                // environment.handleResponse has already run, and before the queue's own
                // handleResponse.
                sequencer.updateServerSequence(Integer.parseInt(seq));
                response.removeHeader("X-SSEQ");
            }
            else if (response.getHeaders().contains("x-sseq"))
            {
                final String seq = response.getHeaders().get("x-sseq");
                sequencer.updateServerSequence(Integer.parseInt(seq));
                response.removeHeader("x-sseq");
            }
        }

        // 3. Handle the response; a response without the X-ACORN header is treated as 504

        if (httpStatus != -1)
        {
            // A 2xx without X-ACORN still updates the session id above. Only the queue sees 504,
            // and it then keeps the message at the head.
            if (!response.getHeaders().contains("X-ACORN") && !response.getHeaders().contains("x-acorn"))
            {
                httpStatus = 504;
            }
        }

        handleResponse(httpStatus, response, request);

        // Only an exact 200 triggers further sending. Other 2xx statuses wait for the next
        // trigger.
        if (httpStatus == 200)
        {
            if (canSend())
            {
                sendNext();
            }
            else
            {
                sendPendingAll();
            }
        }
    }

    /**
    * @return the channel this object is bound to.
    */
    final Observer getChannel()
    {
        return channel;
    }

    String getSessionId()
    {
        return sessionIdSetting.get();
    }

    /**
    * Build the request URL.
    * @param message the message to send.
    * @return the constructed URL
    */
    final String buildRequestUrl(final HttpMessage message)
    {
        String host;

        // Retryable messages go to the provisioning host. All others need the stored server host.
        if (!message.isRetryable())
        {
            host = serverTokenSetting.get();

            if (SessionUtils.isNullOrEmpty(host))
            {
                LOG.error(this, "tried to send message with no host specified");
                throw new HostNotSetException();
            }
        }
        else
        {
            host = new PersistedValue("transportProvisioningHost", ProvisioningConfig.provisioningHost).get();
        }

        final String url = buildBaseUrl(host) + message.getApi();

        return url;
    }

    /**
    * Run the message queue.
    */
    void start(final int index)
    {
        // The queue joins the active list before listener registration, so a notification sent
        // during registration still reaches it.
        synchronized (AbstractMessageQueue.class)
        {
            activeQueues.add(this);
        }

        channel.setIndex(index);
        channel.isOpen();

        // Register to the registry element

        serverTokenSetting.register(environment.getRegistry(), lifecycleListener);
    }

    /**
    * Whether to retry to send the request. Only retry if the retries are not
    * exhausted.
    * @param request the http request.
    * @return true if the message should be retried, false if otherwise.
    */
    boolean shouldRetry(final HttpRequest request)
    {
        // The attempt count is advanced first, so the check sees the attempt just made. Example:
        // with a maximum of 3, the third failed response returns false.
        final RetryPolicy timer = request.getTimer();
        // 0. Update the retry state of the timer

        timer.advance();

        // 1. Maximum retries exceeded response

        if (timer.getAttempts() == timer.getMaxAttempts())
        {
            LOG.warn(this, "HTTP request retransmission: server failed after " + timer.getMaxAttempts() + " attempts");
            return (false);
        }

        LOG.warn(this, "HTTP request retransmission: retry: " + timer.getAttempts() + " delay: 30000ms");

        // 2. Else attempt a retry

        return (true);
    }

    /*
    * Signs the request with the integrity headers and posts it to the HTTP channel.
    */

    boolean sendRequest(final HttpRequest httpRequest)
    {
        String bodyHmacAsBase64 = null;

        // Generate a one time nonce. This is used to determine that each response which uses our shared secret
        // corresponds to a request assembled by the client to the server.
        final String ctoken = UuidGenerator.generateUuidFormatted(false);
        // A fresh client token per send means each signature is keyed uniquely, and onResponse
        // reuses it to check the reply.
        final String serverToken = buildAuthToken(httpRequest.getBody().isRetryable(), ctoken);
        String requestUriAndQueryString = null;

        try
        {
            final URL requestUrl = new URL(httpRequest.getUri());
            requestUriAndQueryString = requestUrl.getPath() + "?" + requestUrl.getQuery();
        }
        catch (final MalformedURLException e)
        {
            LOG.error(this, "failed to parse request URL: " + httpRequest.getUri());
            // With no parsable URL no X-HMAC header is added, but the request is still posted.
            requestUriAndQueryString = null;
        }

        if (requestUriAndQueryString != null)
        {
            // For POST (2) the signature also covers the body, depending on the entity type
            if (httpRequest.getMethod() == 2)
            {
                // For POST, entity types 1, 3 and 5 add the body to the signed text, while 0, 2
                // and 4 sign only the path and query. Any other type leaves no signature.
                switch (httpRequest.getBody().getEntityType())
                {
                    case 0:
                        bodyHmacAsBase64 = Hmac.computeHmac(requestUriAndQueryString, serverToken);
                        break;

                    case 1:
                        bodyHmacAsBase64 = Hmac.computeHmac(requestUriAndQueryString + httpRequest.getBody().getStringBody(), serverToken);
                        break;

                    case 2:
                        bodyHmacAsBase64 = Hmac.computeHmac(requestUriAndQueryString, serverToken);
                        break;

                    case 3:
                        bodyHmacAsBase64 = Hmac.computeHmac(requestUriAndQueryString + Arrays.toString(httpRequest.getBody().getOctetBody()), serverToken);
                        break;

                    case 4:
                        bodyHmacAsBase64 = Hmac.computeHmac(requestUriAndQueryString, serverToken);
                        break;

                    case 5:
                        bodyHmacAsBase64 = Hmac.computeHmac(requestUriAndQueryString + new JsonEncoder().encode(httpRequest.getBody().getJsonBody()), serverToken);
                        break;
                }
            }
            else
            {
                bodyHmacAsBase64 = Hmac.computeHmac(requestUriAndQueryString, serverToken);
            }
        }

        // Attach the integrity and session headers

        httpRequest.addHeader("X-CTOKEN", ctoken);

        if (bodyHmacAsBase64 != null)
        {
            httpRequest.addHeader("X-HMAC", bodyHmacAsBase64);
        }
        if (getSessionId() != null)
        {
            httpRequest.addHeader("X-SID", getSessionId());
        }

        // 2. Mark the message as sent and post it to the channel
        httpRequest.markSent();
        // Marked as sent before posting, so the retry timer and elapsed time start at hand-off.
        environment.prepareRequest(httpRequest);

        // A false return makes the caller report local error 8 and drop the message.
        if (!channel.visit(httpRequest, new IAnchorService(environment.getRegistry(), this, httpRequest)))
        {
            LOG.error(this, "failed to post event to HTTP channel queue");
            return false;
        }

        return true;
    }

    /**
    * Clear the specified queue (either volatile or persistent).
    */
    protected abstract void clearQueue();

    abstract int pendingCount();

    /**
    * Handle the response. The response is "slotted" back into the calling context
    * (implementers of this method should ensure this is true).
    * @param status the response status, -1 if there was an error.
    * @param response the received response.
    * @param request the original request containing the ids.
    */
    abstract void handleResponse(int status, HttpResponse response, HttpRequest request);

    /**
    * Determine whether the queue can send a message.
    * @return true if the queue can send a message, false otherwise.
    */
    abstract boolean canSend();

    /**
    * Send the next element in the queue. The next element is an implicit
    * decision made by the implementation.
    */
    abstract void sendNext();

}
