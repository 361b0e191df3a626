package app.http2;

import acorn.core.SessionUtils;
import app.store.Observer;
import app.util.DelegatingVector;
import json.JsonException;
import json.JsonObject;
import java.util.Hashtable;
import java.util.Vector;

/**
* The persistent message queue keeps requests in a persistent store and sends
* them in order. A message is removed once it is acknowledged (2xx, 409) or
* rejected by the server (other 4xx).
*/
public class PersistentMessageQueue extends AbstractMessageQueue
{
    /**
     * Each element is a JSON string with seq, tid, timeout, retries and msg, where msg is the
     * message JSON stored as a string. Element order is send order.
     */
    private final DelegatingVector  store          = new DelegatingVector("persist-AgsReliableMessageClass");
    /**
     * Maps transaction id (Long) to PersistentQueuedMessage. It holds the in-memory state a stored
     * string cannot, namely the HttpRequest and its retry timer. It must list the same ids as
     * store.
     */
    private final Hashtable         messagesById   = new Hashtable();
    /**
     * Set when stored records are loaded. canSend stays false until enqueue clears it, so
     * recovered records wait for a new message to be queued.
     */
    private boolean                 needsRecovery  = false;

    PersistentMessageQueue(final HttpTransport client, final Observer channel)
    {
        super(client, channel);
        rebuildIndex();
    }

    /**
     * Rebuilds the index from store. Unparsable records are removed afterwards, from the highest
     * index down. Example: with records 1 and 3 corrupt, removing 1 first would shift record 3 to
     * index 2 and remove the wrong one.
     */
    private void rebuildIndex()
    {
        messagesById.clear();
        final Vector corruptIndexes = new Vector();

        for (int i = 0; i < store.size(); i++)
        {

            final String storedMessage = (String) store.elementAt(i);
            try
            {
                final JsonObject storedObject = new JsonObject(storedMessage);
                final HttpMessage msg = HttpMessage.fromJson(new JsonObject(storedObject.getString("msg")));
                final int retries = storedObject.getInt("retries");
                final PersistentQueuedMessage message = new PersistentQueuedMessage(storedObject.getLong("tid"), msg, storedObject.readInt("timeout"), retries);
                // A seq of 0, meaning not yet sent, still passes through restoreSequence.
                message.seqNo = sequencer.restoreSequence(storedObject.readInt("seq"));
                // The long key is autoboxed to Long, matching the new Long(...) keys used by the
                // other lookups.
                messagesById.put(message.transactionId, message);
                needsRecovery = true;
            }
            catch (final JsonException e)
            {
                LOG.error(this, "discarding corrupt transactionID with content:" + store.elementAt(i));
                corruptIndexes.addElement(i);
            }
        }
        for (int i = corruptIndexes.size() - 1; i >= 0; i--)
        {
            store.removeElementAt((Integer) corruptIndexes.elementAt(i));
        }
    }

    @Override
    void shutdown()
    {
        super.shutdown();
    }

    @Override
    protected void clearQueue()
    {
        messagesById.clear();
    }

    @Override
    synchronized int pendingCount()
    {
        return store.size();
    }

    /**
    * This method should be called in order to start the message queue to send the
    * messages stored in a persistent manner.
    */
    @Override
    void start(final int index)
    {
        super.start(index);
    }

    /**
    * Responses are transmitted in order. Thus the response corresponds to the
    * head of the queue.
    */
    @Override
    synchronized void handleResponse(final int hstatus, final HttpResponse response, final HttpRequest request)
    {
        // Only the head can match, because messages are sent one at a time in order. A response
        // for any other id is logged and leaves the head untouched.
        if (store.isEmpty())
        {
            LOG.error(this, "rxResponse(): request already discarded: " + request.getSeqNum());
            return;
        }

        long storedId = 0L;
        int storedSeq = 0;

        try
        {
            final JsonObject storedObject = new JsonObject((String) store.firstElement());

            // Check the top of the message queue

            storedId = storedObject.getLong("tid");

            if (storedId != request.getTransactionId())
            {
                LOG.error(this, "rxResponse(): unrecognised message seqno: " + request.getSeqNum());
                return;
            }
            storedSeq = storedObject.readInt("seq");
        }
        catch (final JsonException e)
        {
            // A corrupt head is removed and the index rebuilt from the remaining records. The
            // response itself is dropped.
            final String storedMessage = (String) store.firstElement();
            store.removeElementAt(0);
            LOG.error(this, "txRequest(): corrupt message, rebuilding index, discarded transactionID with content:" + storedMessage);
            rebuildIndex();
            return;
        }

        final PersistentQueuedMessage pqm = (PersistentQueuedMessage) messagesById.get(storedId);
        int status = hstatus; // the status code to check

        // 1. Handle successes, client errors and server conflicts

        if ((status >= 200 && status < 300) || status == 409)
        {
            // "Success" response received transaction reliably received. Remove this
            // message permanently.

            store.removeElementAt(0);
            // 2xx and 409 both count as delivered. The record and its index entry are removed
            // without a local error.
            messagesById.remove(new Long(storedId));
            return;
        }

        if (status >= 400 && status < 500)
        {
            // "Invalid" response we cannot deliver transaction to the server.
            // Remove the message permanently.

            LOG.error(this, "server responded badly formed syntax: discarded transactionID:" + storedId + " with seqNo: " + storedSeq);

            // Any other 4xx drops the record permanently. Only the log records it.
            store.removeElementAt(0);
            messagesById.remove(new Long(storedId));
            return;
        }

        // 2. Handle retries if they occur

        if (status == 504)
        {
            // Missing X-ACORN header: keep the message and pause the queue.
            LOG.error(this, "bad server response, X-ACORN header missing: pausing reliable queue " + "at transactionID:" + storedId + " with seqNo: " + storedSeq);
            // The record stays at the head, so nothing behind it is sent until a later response
            // removes it.
            return;
        }

        // The record stays at the head whatever shouldRetry returns. Only the attempt count
        // changes, and sendNext resends when the timer is ready.
        shouldRetry(pqm.httpRequest);
    }

    /**
    * Determine whether the queue can send a message.
    */
    @Override
    synchronized boolean canSend()
    {
        // Sending needs both a server token and a session id. It also waits while recovered
        // records are pending.
        final boolean hasSidAuth = !SessionUtils.isNullOrEmpty(serverTokenSetting.get()) && !SessionUtils.isNullOrEmpty(getSessionId());
        return environment.isConnected() && environment.isEnabled() && hasSidAuth && store.size() > 0 && !needsRecovery;
    }

    /**
    * Send the message at the head of the persistent store. The state of the
    * message is rebuilt from the stored record each time.
    */
    @Override
    synchronized void sendNext()
    {
        if (!store.isEmpty())
        {
            try
            {
                final JsonObject message = new JsonObject((String) store.firstElement());
                // A seq of 0 marks a record never sent. The assigned number is written back to the
                // store so later sends and restarts reuse it.
                int seqNo = message.readInt("seq");
                final long transactionId = message.getLong("tid");

                // 1.1 New message: Update the message sequence number of the stored
                // message

                if (seqNo == 0)
                {
                    seqNo = sequencer.nextSequence();
                    message.put("seq", seqNo);
                    store.setElementAt(message.toString(), 0);
                }

                // Assumes the index holds the head's id. rebuildIndex and enqueue keep both
                // structures in step.
                final PersistentQueuedMessage pqm = (PersistentQueuedMessage) messagesById.get(transactionId);

                // Restore the state for this message.

                pqm.seqNo = seqNo;

                // 1.2 A request already sent waits until its retry timer is ready

                if (pqm.httpRequest != null)
                {
                    if (!pqm.httpRequest.getTimer().isReady())
                    {
                        return;
                    }
                }

                // The request is built once and reused, so its RetryPolicy keeps counting attempts
                // across resends.
                if (pqm.httpRequest == null)
                {
                    pqm.httpRequest = new HttpRequest(buildRequestUrl(pqm.body), pqm.seqNo, pqm.transactionId, pqm.body, pqm.timeout, pqm.retries);
                }

                // 2.2 Send the HttpTransport request and act upon the return value

                if (!sendRequest(pqm.httpRequest))
                {
                    LOG.error(this, "sendRequest failed to send message, aborting transmission of message " + "SEQNO: " + pqm.seqNo);
                    // 3. Report an error to the user and drop the message
                    environment.sendLocalError(8, pqm.transactionId, "internal error while handling message");
                    // A failed post reports local error 8, drops the record and its index entry,
                    // then tries the next record.
                    store.removeElementAt(0);
                    messagesById.remove(new Long(transactionId));
                    sendNext();
                }
            }
            catch (final JsonException e)
            {
                final String storedMessage = (String) store.firstElement();
                LOG.error(this, "txRequest(): corrupt message, rebuilding index, discarded transactionID with content:" + storedMessage);
                // A corrupt head is discarded, the index rebuilt, and the next record tried.
                store.removeElementAt(0);
                rebuildIndex();
                sendNext();
            }
        }
    }

    /*
    * Adds the message to the persistent store, indexed by its transaction id so
    * that a response can be matched to its request.
    */

    synchronized void enqueue(final long transactionId, final HttpMessage msg, final int timeout, final int retries)
    {
        // 0. Duplicate check (we use the transaction id to detect rereceived, queued messages)

        final Long id = new Long(transactionId);

        // A transaction id already indexed is acknowledged with a local 200 and not stored again.
        if (messagesById.containsKey(id))
        {
            environment.sendLocalResponse("{\"status\":200,\"msg\":\"Duplicate: request already queued\"}", transactionId);
            LOG.error(this, "dropping and acknowledging duplicate message with transactionID: " + transactionId);
            return;
        }

        // 1. Clear the recovery queue flag now new messages are in transit

        if (needsRecovery)
        {
            // Queuing a new message releases any recovered records for sending.
            needsRecovery = false;
        }

        // 2. Create the persistent message structure

        JsonObject message = new JsonObject();

        JsonObject msgObject;
        try
        {
            msgObject = msg.toJsonObject();

            final PersistentQueuedMessage pqm = new PersistentQueuedMessage(transactionId, msg, timeout, retries);

            // seq 0 means no sequence number has been assigned yet; sendNext fills it in.
            message.put("seq", 0);
            message.put("tid", transactionId);
            message.put("timeout", timeout);
            message.put("retries", retries);
            message.put("msg", msgObject.toString());
            store.addElement(message.toString());

            // Save the relationship between the HTTP message and the transactionID so
            // duplicates can be detected
            messagesById.put(id, pqm);
        }
        catch (final JsonException e)
        {
            LOG.error(this, "corrupt message discarded transactionID:" + transactionId + " msg: " + msg.toString());
            environment.sendLocalError(8, transactionId, "internal error while handling message");
            return;
        }
        catch (final Exception ex)
        {
            LOG.error(this, "unable to persist message, discarded transactionID: " + transactionId + " msg: " + message.toString());
            environment.sendLocalError(8, transactionId, "internal error while handling message");
            return;
        }

        // If the message store is too large, then start discarding messages FIFO

        if (store.size() > 50000)
        {
            // Above 50000 records, the oldest record and its index entry are dropped with no local
            // error. At most one is dropped per enqueue.
            try
            {
                message = new JsonObject((String) store.elementAt(0));
                final long discardedId = message.getLong("tid");
                messagesById.remove(new Long(discardedId));
                store.removeElementAt(0);
            }
            catch (final JsonException discard)
            {
                LOG.error(this, "corrupt message while discarding first element");
            }
        }

        // 3. Send a local response since the transactionID has been queued.

        environment.sendLocalResponse("{\"status\":200,\"msg\":\"Accepted: request is queued " + "persistently for guaranteed transmission\"}", transactionId);
    }

    /**
     * In-memory state for one stored record. httpRequest stays null until the first send.
     */
    static class PersistentQueuedMessage
    {
        int         seqNo;
        long        transactionId;
        HttpRequest httpRequest;
        HttpMessage body;
        int         timeout;
        int         retries;

        PersistentQueuedMessage(final long transactionId, final HttpMessage body, final int timeout, final int retries)
        {
            this.transactionId = transactionId;
            this.timeout = timeout;
            this.retries = retries;
            this.body = body;
        }
    }
}
