/*
 * Base for server replies, built either from a JSON body or from a FirmwareFile. The body
 * constructor reads "status" and "msg" and keeps the "data" object only when the status is 200; a
 * missing or unparsable body leaves status -1 and a fixed error message. The file constructor
 * always sets status -1, null data and the file. The getters read adid, algorithms, apps and
 * resources from the data.
 */
package app.messages;

import acorn.core.SessionUtils;
import app.defect.AppLogger;
import app.defect.Subsystem;
import app.task.Message2;
import files.FirmwareFile;
import json.JsonArray;
import json.JsonException;
import json.JsonObject;
import metrics.CounterMetric;
import metrics.MetricFactory;
import metrics.PerfMetricsReporter;

public abstract class ServerResponse extends Message2 {

   private final MetricFactory metricGroup = PerfMetricsReporter.getInstance().getOrCreateCollection("ota");
   protected final AppLogger logger = new AppLogger(Subsystem.MAIN);
   private final AgsMessageType productType;
   private final long sendTime;
   private final int retryCount;
   private final YesNoResponse responseType;
   private final int status;
   private final String statusMessage;
   private final JsonObject data;
   private final FirmwareFile componentFile;
   private final CounterMetric timer;
   private long transactionId;

   protected ServerResponse(AgsMessageType type, String counterName, long sendTime, int retryCount, String body, YesNoResponse responseType) {
      // Starts as an empty object, so on this path getData is not null even when the reply failed
      // or had no data.
      JsonObject responseData = new JsonObject();
      this.productType = type;
      this.sendTime = sendTime;
      this.retryCount = retryCount;
      this.responseType = responseType;
      String message = "badly formatted response from server";
      // -1 marks a missing or unreadable body; it is kept unless "status" is read.
      int statusCode = -1;
      if(body != null) {
         try {
            // If reading "msg" throws after "status" was read, the status is kept and the message
            // stays at its default.
            JsonObject response = new JsonObject(body);
            statusCode = response.getInt("status");
            message = response.getString("msg");
            // The data object is only taken from a successful response.
            if(statusCode == 200) {
               JsonObject dataObject = response.getObject("data");
               if(dataObject != null) {
                  responseData = dataObject;
               }
            }
         } catch (JsonException e) {
            this.logger.error(this, "OTA: " + type.getName() + ": unable to decode server response: " + body);
         }
      }

      this.status = statusCode;
      this.statusMessage = message;
      this.data = responseData;
      this.componentFile = null;
      CounterMetric counter;
      // An empty counter name means no counter, so cancelTimer then does nothing.
      if(!SessionUtils.isNullOrEmpty(counterName)) {
         counter = this.metricGroup.getCounter(counterName);
      } else {
         counter = null;
      }

      this.timer = counter;
   }

   /**
    * Used when the reply is a file: status is -1 and data is null, and the file is read through
    * getComponentFile.
    */
   protected ServerResponse(AgsMessageType type, String counterName, long sendTime, int retryCount, FirmwareFile file, YesNoResponse responseType) {
      this.productType = type;
      this.sendTime = sendTime;
      this.retryCount = retryCount;
      this.responseType = responseType;
      this.status = -1;
      this.statusMessage = "badly formatted response from server";
      this.data = null;
      this.componentFile = file;
      CounterMetric counter;
      if(!SessionUtils.isNullOrEmpty(counterName)) {
         counter = this.metricGroup.getCounter(counterName);
      } else {
         counter = null;
      }

      this.timer = counter;
   }

   /**
    * The transaction id of the request this response answers.
    */
   public long getTransactionId() {
      return this.transactionId;
   }

   void setTransactionId(long transactionId) {
      this.transactionId = transactionId;
   }

   public int getRetryCount() {
      return this.retryCount;
   }

   /**
    * Increments the counter named at construction once per call; does nothing when no counter was
    * named.
    */
   public void cancelTimer() {
      if(this.timer != null) {
         this.timer.increment();
      }

   }

   public long getSendTime() {
      return this.sendTime;
   }

   public boolean hasAdId() {
      return this.getData().hasKey("adid");
   }

   /**
    * Returns null when "adid" cannot be read from the data.
    */
   public String getAdId() {
      String adId;
      try {
         adId = this.getData().getString("adid");
      } catch (JsonException e) {
         adId = null;
      }

      return adId;
   }

   public JsonObject getAlgorithms() {
      return this.getData().getObject("algs");
   }

   public JsonObject getApps() {
      return this.getData().getObject("apps");
   }

   public FirmwareFile getComponentFile() {
      return this.componentFile;
   }

   public JsonArray getMqResources() {
      return this.getData().getArray("aegis_mq");
   }

   public JsonArray getResources() {
      return this.getData().getArray("resources");
   }

   public JsonObject getData() {
      return this.data;
   }

   public int getStatus() {
      return this.status;
   }
}
