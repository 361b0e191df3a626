/*
 * Component cache that keeps each batch's items in a plain Vector and counts batch, sent and
 * acknowledged events under the "ota" metrics collection.
 */
package app.messages;

import app.defect.AppLogger;
import java.util.Vector;
import metrics.CounterMetric;
import metrics.MetricFactory;
import metrics.PerfMetricsReporter;

public class BeComponentCache extends AbstractComponentCache
   {
   /**
    * Field initializers run after super() returns and before the constructor body, so the counters
    * exist when setCounters is called below.
    */
   private MetricFactory otaSettings = PerfMetricsReporter.getInstance().getOrCreateCollection("ota");
   private CounterMetric beCompCounter = otaSettings.getCounter("BeCompCnt");
   private CounterMetric beCompSentCounter = otaSettings.getCounter("BeCompSentCnt");
   private CounterMetric beCompAckCounter = otaSettings.getCounter("BeCompAckCnt");

   public BeComponentCache(AppLogger theLogger)
      {
      super(theLogger);
      this.setCounters(this.beCompCounter, this.beCompSentCounter, this.beCompAckCounter);
      }

   @Override
   Vector newItems(String componentId, long batchTimestamp)
      {
      // Each batch gets its own empty Vector, and neither argument affects it.
      return new Vector();
      }

   @Override
   void clearItems(Vector items, long batchTimestamp)
      {
      // Emptying the Vector frees the encoded strings once their batch is acknowledged.
      items.removeAllElements();
      }
   }
