package app.messages;

import app.defect.AppLogger;
import app.task.EventDispatcher;
import app.timer.Clock;
import json.JsonException;
import json.JsonObject;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;
import metrics.CounterMetric;

/**
 * Keeps track of data items that can be combined into a single component batch.
 *
 */
abstract class AbstractComponentCache
   {
   /**
    * @param theLogger logger for encoding errors
    */
   AbstractComponentCache(AppLogger theLogger)
      {
      super();
      this.logger = theLogger;
      }

   /**
    * Add an item to the component associated with the given key.
    *
    * @param item data object associated with the batch
    * @param componentId the ID to associate with a batch
    * @param dataItem the JSON data associated with the event
    * @param forceDispatch encode the batch immediately if this is true
    * @return true if the batch is ready to be written
    */
   public boolean append(Object item, String componentId, JsonObject dataItem, boolean forceDispatch)
      {
      // Per componentId a channel holds one open batch, a FIFO of completed batches and at most
      // one in-flight batch: append closes, takeNextBatch takes, encodeBatch sends, acknowledge
      // releases.
      ChannelState channel = (ChannelState)this.entries.get(componentId);
      Batch batch;

      /**
       * Add a new channel table entry if none currently exist
       */
      if (channel == null)
         {
         channel = new ChannelState();
         this.entries.put(componentId, channel);
         }

      /**
       * If an open batch is available add the data item to the batch
       */
      batch = channel.openBatch;

      /**
       * No open batch matches componentId so create a new batch and attach to channel
       */
      if (batch == null)
         {
         batch = new Batch();
         batch.createdMillis = Clock.getMonotonicTime();
         // This event time is the key encodeBatch and acknowledge match against.
         batch.timestamp = EventDispatcher.getInstance().getEventTime();
         batch.byteCount = 0;
         batch.items = this.newItems(componentId, batch.timestamp);
         channel.openBatch = batch;
         }

      // A forced dispatch with an empty dataItem adds nothing but still closes the open batch,
      // even an empty one.
      if (!forceDispatch || dataItem.length() > 0)
         {
         String str = dataItem.toString();
         batch.items.addElement(str);
         // Counts characters of the JSON text, not encoded bytes.
         batch.byteCount += str.length();
         // Only the last appended item's payload is kept.
         batch.payload = item;
         this.compCounter.increment();
         }

      /**
       * Move batch from open to completed if the batch is too old or too large or if an immediate send is needed
       * - returns true if the batch should be written
       */
      if (forceDispatch || Clock.getMonotonicTime() - batch.createdMillis > this.maxAgeMs || batch.byteCount > this.maxBytes)
         {
         // Size uses strictly greater, so the crossing item stays: 1000 chars plus 30 closes at
         // 1030 under the 1024 default. Age is checked only here and in hasPendingBatches.
         channel.completedBatches.addElement(batch);
         channel.openBatch = null;
         return true;
         }

      return false;
      }

   /**
    * Return a JsonObject that contains data items as value with labels as keys.
    *
    * @param componentId the component to encode
    * @param batchTimestamp timestamp of the in-flight batch to encode
    * @param itemLabel insert this as key for array items
    * @return JSON data corresponding to the component
    */
   public JsonObject encodeBatch(String componentId, long batchTimestamp, String itemLabel)
      {
      ChannelState channel = (ChannelState)this.entries.get(componentId);
      // Null for an unknown component, no in-flight batch, a timestamp mismatch or a batch already
      // encoded, so each batch encodes at most once.
      if ((channel == null) || (channel.inFlightBatch == null) || (channel.inFlightBatch.timestamp != batchTimestamp)
            || channel.inFlightBatch.sent)
         {
         return null;
         }

      JsonObject result = new JsonObject();
      try
         {
         Enumeration enumeration = channel.inFlightBatch.items.elements();
         while (enumeration.hasMoreElements())
            {
            String eventData = (String)enumeration.nextElement();
            result.append(itemLabel, new JsonObject(eventData));
            }
         // Set only after every item parses; on JsonException sent stays false and the batch stays
         // in flight.
         channel.inFlightBatch.sent = true;
         this.sentCounter.increment();
         return result;
         }
      catch (JsonException e)
         {
         this.logger.error(this, "unable to encode component discarding component " + componentId);
         return null;
         }
      }

   /**
    * Returns an enumeration of key strings for ready-to-send components.
    *
    * @return an Enumeration instance containing String instances
    */
   public Enumeration listSendableKeys()
      {
      Vector keyVector = new Vector();

      // A snapshot; open batches past their limits are not closed here.
      Enumeration keyList = this.entries.keys();
      while (keyList.hasMoreElements())
         {
         String key = (String)keyList.nextElement();
         ChannelState channel = (ChannelState)this.entries.get(key);
         if (!channel.completedBatches.isEmpty() && (channel.inFlightBatch == null))
            {
            keyVector.addElement(key);
            }
         }
      return new VectorEnumeration(keyVector);
      }

   /**
    * @return associated data object for the component
    */
   public Object peekPayload(String componentId)
      {
      ChannelState cts = (ChannelState)this.entries.get(componentId);
      if (cts != null)
         {
         Batch batch = cts.inFlightBatch;
         if (batch != null)
            {
            return batch.payload;
            }
         }
      // No channel or no in-flight batch.
      throw new NoSuchElementException();
      }

   /**
    * Flag the next batch to be sent, returning the timestamp to use for that batch.
    *
    * @return timestamp used for the batch
    */
   public long takeNextBatch(String componentId)
      {
      /**
       * Get the channel state from the hashtable based on componentId
       */
      ChannelState channel = (ChannelState)this.entries.get(componentId);

      /**
       * If a batch is available and no inFlight batches exist then get the next available completed batch and mark as in-flight
       */
      if ((channel != null) && !channel.completedBatches.isEmpty() && (null == channel.inFlightBatch))
         {
         // Oldest completed batch first; -1 means none is completed or one is already in flight.
         channel.inFlightBatch = (Batch)channel.completedBatches.elementAt(0);
         channel.completedBatches.removeElementAt(0);

         return channel.inFlightBatch.timestamp;
         }
      else
         {
         return -1;
         }
      }

   /**
    * Check for batches that have exceeded the age or size limit. Returns true if
    * at least one batch is ready for upload.
    *
    * @return a boolean flag
    */
   public boolean hasPendingBatches()
      {
      // Closes open batches past age or size as it goes, but stops at the first ready channel, so
      // later channels are not checked in that call.
      boolean flag = false;
      Enumeration channels = this.entries.elements();
      while (!flag && channels.hasMoreElements())
         {
         ChannelState channel = (ChannelState)channels.nextElement();
         Batch openBatch = channel.openBatch;
         if (openBatch != null)
            {
            if ((Clock.getMonotonicTime() - openBatch.createdMillis > this.maxAgeMs) || (openBatch.byteCount > this.maxBytes))
               {
               channel.completedBatches.addElement(openBatch);
               channel.openBatch = null;
               }
            }
         flag = !channel.completedBatches.isEmpty() && (channel.inFlightBatch == null);
         }
      return flag;
      }

   /**
    * Remove the batch associated with timestamp and release storage for component.
    * Returns associated data object or null if no batch exists for componentId.
    *
    * @param componentId to search
    * @param batchTimestamp to match
    * @return associated data object
    */
   public Object acknowledge(String componentId, long batchTimestamp)
      {
      ChannelState cts = (ChannelState)this.entries.get(componentId);
      // Accepted whether or not the batch was encoded; a mismatch changes nothing and returns
      // null.
      if ((null != cts) && (cts.inFlightBatch != null) && (cts.inFlightBatch.timestamp == batchTimestamp))
         {
         // clearItems runs before the references are dropped so the subclass can release the
         // items.
         this.clearItems(cts.inFlightBatch.items, cts.inFlightBatch.timestamp);
         cts.inFlightBatch.items = null;
         Object payload = cts.inFlightBatch.payload;
         cts.inFlightBatch.payload = null;
         cts.inFlightBatch = null;
         this.ackCounter.increment();
         return payload;
         }
      return null;
      }

   /**
    * @param ms max number of milliseconds between data item timestamps
    */
   public final void setMaxAgeMs(long ms)
      {
      // Age counts from batch creation on the monotonic clock; new limits apply at the next check.
      this.maxAgeMs = ms;
      }

   /**
    * @param bytes maximum storage allocated to a component
    */
   public final void setMaxBytes(int bytes)
      {
      // Compared with the batch's JSON character count.
      this.maxBytes = bytes;
      }

   /**
    * Set metrics for batch lifecycle.
    */
   void setCounters(CounterMetric batchMetric, CounterMetric sentMetric, CounterMetric ackMetric)
      {
      this.compCounter = batchMetric;
      this.sentCounter = sentMetric;
      this.ackCounter = ackMetric;
      }

   /**
    * Discard data from an array of items associated with a component ID.
    *
    * @param items Vector to clear
    * @param timestamp for the item
    */
   abstract void clearItems(Vector items, long timestamp);

   /**
    * Associate an empty component with the timestamp.
    *
    * @param componentCtx used to search for batches
    * @param newTimestamp to attach to a batch
    * @return Vector instance to use for the batch
    */
   abstract Vector newItems(String componentCtx, long newTimestamp);

   private static int DEFAULT_MAX_BYTES = 1024;
   /**
    * One hour: 60 * 60 * 1000 = 3,600,000 ms.
    */
   private static long DEFAULT_MAX_AGE_MS = (60 * 60 * 1000L);

   private int maxBytes;
   private long maxAgeMs;
   protected Hashtable entries;
   private CounterMetric compCounter, sentCounter, ackCounter;
   protected final AppLogger logger;

   /**
    * Data for COMPONENT channels organized by keys. Each channel can contain one open batch,
    * and any number of closed batches. The inFlightBatch is in either pending or sent mode.
    */
   protected class ChannelState
      {
      ChannelState()
         {
         this.completedBatches = new Vector();
         }
      Batch openBatch;
      Batch inFlightBatch;
      final Vector completedBatches;
      }

   /**
    * Data item groups associated with a channel.
    */
   protected static class Batch
      {
      long timestamp, createdMillis;
      int byteCount;
      Vector items;
      Object payload;
      boolean sent;
      }

   /**
    * Set defaults for batch limits.
    */
   {
   // Runs before the constructor body, so defaults are set before any setter.
   this.maxBytes = DEFAULT_MAX_BYTES;
   this.maxAgeMs = DEFAULT_MAX_AGE_MS;
   this.entries = new Hashtable();
   }
   }
