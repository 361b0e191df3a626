/*
 * Keeps component transactions as named DelegatingVector item lists and tracks them in a master
 * list of records holding "name" and "cid". The constructor first wipes the persisted
 * transactions, the flush files and the components directory. It then walks the master list and
 * turns each record into a completed Batch under its component's ChannelState. newItems opens an
 * item list and adds its record; clearItems destroys the list and drops the record. The two calls
 * are matched by cid.
 */
package app.messages;

import acorn.core.SessionUtils;
import app.defect.AppLogger;
import app.util.DelegatingVector;
import files.FirmwareFile;
import java.util.Enumeration;
import java.util.Vector;
import json.JsonException;
import json.JsonObject;
import metrics.CounterMetric;
import metrics.MetricFactory;
import metrics.PerfMetricsReporter;

public class ComponentTransactionStore extends AbstractComponentCache {

   /**
    * Records of open transactions, read back as JSON text holding "name" and "cid".
    */
   DelegatingVector masterList = new DelegatingVector("component-ota-master-list");
   private MetricFactory metricGroup;
   private CounterMetric relCompCounter;
   private CounterMetric relCompSentCounter;
   private CounterMetric relCompAckCounter;


   public ComponentTransactionStore(AppLogger cacheLogger) {
      super(cacheLogger);
      this.metricGroup = PerfMetricsReporter.getInstance().getOrCreateCollection("ota");
      this.relCompCounter = this.metricGroup.getCounter("RelCompCnt");
      this.relCompSentCounter = this.metricGroup.getCounter("RelCompSentCnt");
      this.relCompAckCounter = this.metricGroup.getCounter("RelCompAckCnt");
      this.setCounters(this.relCompCounter, this.relCompSentCounter, this.relCompAckCounter);
      this.clearFlushedFiles();
      this.clearComponentsFile();

      // Rebuild the pending batches of each component from the persisted master list.
      try {
         Enumeration records = this.masterList.elements();

         while(records.hasMoreElements()) {
            JsonObject record = new JsonObject((String)records.nextElement());
            String name = record.getString("name");
            long cid = record.getLong("cid");
            // Records that share a name share one ChannelState, created the first time that name
            // is seen.
            ChannelState state = (ChannelState)this.entries.get(name);
            if(state == null) {
               state = new ChannelState();
               this.entries.put(name, state);
            }

            // The batch timestamp is the cid; createdMillis stays at zero because the record
            // stores no creation time.
            AbstractComponentCache.Batch batch = new AbstractComponentCache.Batch();
            batch.timestamp = cid;
            batch.createdMillis = 0L;
            // Reopens the item vector under the same name newItems gives it, then adds the length
            // of each stored string to byteCount; for example, items "ab" and "cde" give 5.
            batch.items = new DelegatingVector("component-" + name + "-" + cid);
            Enumeration items = batch.items.elements();

            while(items.hasMoreElements()) {
               String item = (String)items.nextElement();
               batch.byteCount += item.length();
            }

            state.completedBatches.addElement(batch);
         }
      } catch (JsonException e) {
         this.logger.error(this, "unable to parse component transaction");
      }

   }

   /**
    * Deletes the session's "components" path recursively, but only when SessionUtils resolves it
    * and it exists.
    */
   private void clearComponentsFile() {
      String path = SessionUtils.getFile("components");
      if(path != null) {
         FirmwareFile file = new FirmwareFile(path);
         if(file.exists()) {
            SessionUtils.deleteRecursively(file);
         }
      }

   }

   /**
    * Destroys the "persist-transactions" vector, then removes the flushed file inside the flush
    * directory before removing the directory itself.
    */
   private void clearFlushedFiles() {
      (new DelegatingVector("persist-transactions")).destroy();
      String path = SessionUtils.getFile("flush");
      if(path != null) {
         FirmwareFile flushDir = new FirmwareFile(path);
         if(flushDir.exists()) {
            FirmwareFile flushed = new FirmwareFile(SessionUtils.getFile("flush") + "/flushed");
            if(flushed.exists()) {
               flushed.delete();
            }

            flushDir.delete();
         }
      }

   }

   /**
    * items must be a DelegatingVector, as newItems returns. Only the first master-list record
    * whose cid matches is removed; records that fail to parse are logged and skipped, and the list
    * is unchanged when nothing matches.
    */
   void clearItems(Vector items, long cid) {
      ((DelegatingVector)items).destroy();

      for(int i = 0; i < this.masterList.size(); ++i) {
         try {
            JsonObject record = new JsonObject((String)this.masterList.elementAt(i));
            long recordCid = record.getLong("cid");
            if(recordCid == cid) {
               this.masterList.removeElementAt(i);
               break;
            }
         } catch (JsonException e) {
            this.logger.error(this, "unable to parse component transaction");
         }
      }

   }

   /**
    * The vector is named "component-<name>-<cid>", the same name the constructor uses to reopen
    * it. If the record cannot be built, the error is only logged and the vector is still returned.
    */
   Vector newItems(String name, long cid) {
      DelegatingVector items = new DelegatingVector("component-" + name + "-" + cid);

      try {
         JsonObject record = new JsonObject();
         record.putString("name", name);
         record.putLong("cid", cid);
         this.masterList.addElement(record);
      } catch (JsonException e) {
         this.logger.error(this, "unable to create new component transaction:" + name);
      }

      return items;
   }
}
