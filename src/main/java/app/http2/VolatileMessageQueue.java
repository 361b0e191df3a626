package app.http2;

import acorn.core.SessionUtils;
import app.store.Observer;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * A volatile message queue keeps requests in memory. Requests that exhaust
 * their retries are discarded.
 */
public class VolatileMessageQueue extends AbstractMessageQueue
{
    /**
     * Holds VolatileQueuedMessage entries. Index 0 is always the next one sendNext handles.
     * enqueue caps the size at 50.
     */
    private final Vector queue = new Vector();

    VolatileMessageQueue(final HttpTransport client, final Observer channel)
    {
        super(client, channel);
    }

    /**
     * Looks the message up by transaction id, reports local error 6 for it and removes it. If
     * nothing matches, the message was already removed and the call only logs.
     */
    private void reportNoResponse(final long transactionId, final int seqNo, final String diagnostic)
    {
        VolatileQueuedMessage msg = null;

        // 1. Find the queued message

        for (final Enumeration msgs = queue.elements(); msgs.hasMoreElements();)
        {
            msg = (VolatileQueuedMessage) msgs.nextElement();
            if (msg.transactionId == transactionId)
            {
                break;
            }
            msg = null;
        }

        if (msg == null)
        {
            LOG.error(this, "noResponse(): unrecognised message seqno: " + seqNo + " with diagnostic: " + diagnostic);
            return;
        }

        environment.sendLocalError(6, msg.transactionId, "no response from server: low level diagnostic: " + diagnostic);
        queue.removeElement(msg);
    }

    @Override
    protected void clearQueue()
    {
        removeAll();
    }

    @Override
    synchronized int pendingCount()
    {
        return queue.size();
    }

    /**
     * Matches the response to its queued request and acts on the status.
     */
    @Override
    synchronized void handleResponse(final int hstatus, final HttpResponse response, final HttpRequest request)
    {
        VolatileQueuedMessage responseMessage = null;

        // 1. Find the queued message

        for (final Enumeration msgs = queue.elements(); msgs.hasMoreElements();)
        {
            responseMessage = (VolatileQueuedMessage) msgs.nextElement();
            if (responseMessage.transactionId == request.getTransactionId())
            {
                break;
            }
            responseMessage = null;
        }

        if (responseMessage == null)
        {
            LOG.error(this, "rxResponse(): request already discarded: " + request.getSeqNum());
            return;
        }

        // 2. Handle successes and client errors

        if ((hstatus >= 200 && hstatus < 300) || (hstatus >= 400 && hstatus < 500))
        {
            // 2xx and 4xx both complete the message. It is removed and the response goes to the
            // user. A 504 keeps the message queued with its request.
            queue.removeElement(responseMessage);

            // Supply the HTTP response to the user queue
            environment.sendHttpResponse(response, responseMessage.transactionId);
        }
        else if (hstatus == 504)
        {
            // Missing X-ACORN header: keep the message and pause the queue
            LOG.error(this, "bad server response, X-ACORN header missing: pausing high priority queue " + "at transactionID:" + responseMessage.transactionId + " with seqNo: "
                + responseMessage.seqNo);
        }
        else
        {
            // shouldRetry consumes one attempt. When attempts reach the maximum, the message is
            // reported and removed. Otherwise it stays queued, and sendNext resends it once the
            // retry timer is ready.
            if (!shouldRetry(responseMessage.httpRequest))
            {
                // 1. Build local error
                final String diagnostic = "caused by: error: " + ClientError.describeError(response.getErrorCode()) + " diagnostic: " + response.getDiagnostic();
                // 2. Report to event handler
                reportNoResponse(responseMessage.httpRequest.getTransactionId(), responseMessage.httpRequest.getSeqNum(), diagnostic);
            }
        }
    }

    /**
     * If an element can be sent. Encapsulate the policy which guards message
     * transmission
     * @return true if an element can be sent, false otherwise
     */
    @Override
    synchronized boolean canSend()
    {
        // With no server token stored, only a retryable message may go. It is moved to index 0
        // because sendNext only ever sends the head.
        final boolean serverTokenAvailable = !SessionUtils.isNullOrEmpty(serverTokenSetting.get());
        boolean canSend = false;

        if (!serverTokenAvailable)
        {
            // no server host yet: bubble the first provisioning message to the head

            for (final Iterator i = queue.iterator(); i.hasNext();)
            {
                final VolatileQueuedMessage msg = (VolatileQueuedMessage) i.next();
                if (msg.body.isRetryable())
                {
                    // ensure this runs next by placing in the queue at the head
                    queue.remove(msg);
                    queue.insertElementAt(msg, 0);
                    canSend = true;
                    break;
                }
            }
        }
        else
        {
            // In this case only a registration message is eligible, again moved to the head. If
            // none is queued, nothing is sent.
            if (!sequencer.isServerSequenceKnown() || SessionUtils.isNullOrEmpty(getSessionId()))
            {
                // only a registration message may be sent next
                for (final Iterator i = queue.iterator(); i.hasNext();)
                {
                    final VolatileQueuedMessage msg = (VolatileQueuedMessage) i.next();

                    if (msg.body.isRegistration())
                    {
                        // queue the message at the head
                        queue.remove(msg);
                        queue.insertElementAt(msg, 0);
                        canSend = true;
                        break;
                    }
                }
            }
            else
            {
                // any queued message may be sent
                canSend = !queue.isEmpty();
            }
        }

        // Nothing is sent while the transport is disconnected or disabled, whatever the queue
        // holds.
        return (!environment.isConnected() || !environment.isEnabled() ? false : canSend);
    }

    @Override
    synchronized void sendNext()
    {
        if (!queue.isEmpty())
        {
            VolatileQueuedMessage msg = (VolatileQueuedMessage) queue.elementAt(0);

            // A sequence number is assigned once, at the first send attempt. Retries reuse it.
            if (msg.seqNo == 0)
            {
                msg.seqNo = sequencer.nextSequence();
            }

            if (msg.httpRequest != null)
            {
                // An expired request is reported as local error 8 and dropped. The recursion then
                // repeats until a message is posted, is waiting, or the queue empties.
                if (!msg.httpRequest.getTimer().isValid())
                {
                    LOG.error(this, "sendRequest message expired, discarding message " + "SEQNO: " + msg.seqNo);

                    // 1. Send a local response to the user-agent

                    environment.sendLocalError(8, msg.transactionId, " message expired");

                    // 2. Remove the message in the queue and try and send any other messages

                    queue.removeElementAt(0);
                    sendNext();
                    return;
                }

                // Wait until the retry timer is ready

                if (!msg.httpRequest.getTimer().isReady())
                {
                    // The message keeps its place at the head. A later sendPendingAll or response
                    // triggers the next attempt.
                    return;
                }
            }

            // 2.0 If message is new, construct a new message

            if (msg.httpRequest == null)
            {
                // buildRequestUrl throws HostNotSetException when a non-retryable message has no
                // stored host. sendPendingAll catches it.
                msg.httpRequest = new HttpRequest(buildRequestUrl(msg.body), msg.seqNo, msg.transactionId, msg.body, msg.timeout, msg.retries);
            }

            // 3. Send the request and react to the result if any

            if (!sendRequest(msg.httpRequest))
            {
                LOG.error(this, "sendRequest unable to send message, aborting transmission of message " + "SEQNO: " + msg.seqNo);
                // report an error to the user
                environment.sendLocalError(8, msg.transactionId, "transmission error while handling message");
                // A failed post drops the message after reporting local error 8, then tries the
                // next one.
                queue.removeElement(msg);
                sendNext();
            }
        }
    }

    synchronized void removeAll()
    {
        queue.removeAllElements();
    }

    synchronized void enqueue(final long transactionId, final HttpMessage msg, final int timeout, final int retries)
    {
        final VolatileQueuedMessage queuedMessage = new VolatileQueuedMessage(transactionId, msg, timeout, retries);
        queue.addElement(queuedMessage);
        // When the 51st message is added, the oldest is reported with local error 8 and dropped.
        // At most 50 remain.
        if (queue.size() > 50)
        {
            VolatileQueuedMessage fm = (VolatileQueuedMessage) queue.elementAt(0);

            environment.sendLocalError(8, fm.transactionId, "queue full, discarding oldest");
            queue.removeElement(fm);
        }
    }

    /**
     * Queue entry. httpRequest stays null and seqNo stays 0 until the first send.
     */
    static class VolatileQueuedMessage
    {
        int         seqNo;
        long        transactionId;
        HttpRequest httpRequest;
        HttpMessage body;
        int         timeout;
        int         retries;

        // Create an enqueued message
        VolatileQueuedMessage(final long transactionId, final HttpMessage msg, final int timeout, final int retries)
        {
            this.transactionId = transactionId;
            this.timeout = timeout;
            this.retries = retries;
            this.body = msg;
        }
    }
}
