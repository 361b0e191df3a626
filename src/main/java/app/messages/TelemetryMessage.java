/*
 * Base for the JSON requests that the OTA code sends over HTTP. Each message owns a payload filled
 * through the addPayload helpers, a table of query parameters, its MessageFlags and a transaction
 * id from a shared counter. buildRequest turns the message into an HttpMessage in three steps. It
 * builds the URL from the endpoint name, the subclass path and a query, copies the flags onto the
 * request, then lets the subclass's configureRequest set the method and body. createResponse wraps
 * the reply in a ServerResponse.
 */
package app.messages;

import acorn.core.AcornComponent;
import acorn.core.ComponentName2;
import acorn.core.LibraryLoader;
import acorn.core.SessionUtils;
import acorn.core.Version;
import app.defect.AppLogger;
import app.defect.Subsystem;
import app.http2.HttpMessage;
import app.task.Message2;
import app.util.ResponseHolder;
import java.util.Enumeration;
import java.util.Hashtable;
import json.JsonException;
import json.JsonObject;
import metrics.CounterMetric;
import metrics.MetricFactory;
import metrics.PerfMetricsReporter;

public abstract class TelemetryMessage extends Message2 {

   /**
    * Query parameters rather than HTTP headers: buildQuery appends each entry as &key=value.
    */
   private final Hashtable headers = new Hashtable();
   protected final MetricFactory metricGroup = PerfMetricsReporter.getInstance().getOrCreateCollection("ota");
   protected final AppLogger logger = new AppLogger(Subsystem.OTA);
   private AgsMessageType productType;
   private long sendTime;
   private final MessageFlags requestContext;
   /**
    * Its suffix is the app id used as a key in "stl" payloads and returned by getAppId.
    */
   final ComponentName2 appIdProvider;
   private JsonObject payload;
   private final EndpointPath mode;
   private final CounterMetric timer;
   /**
    * Unique across restarts (it starts from the clock), since the persistent queue drops a second
    * message with a stored transaction id as a duplicate.
    */
   private static long lastTransactionId = System.currentTimeMillis();
   /**
    * Taken at construction, so each instance created in one run gets a distinct, increasing id.
    */
   private final long transactionId = nextTransactionId();
   private ResponseHolder responseHolder;

   /**
    * The endpoint must not be null, because equals is called on it. CE_PATH uses the component
    * instance as the app-id provider; any other endpoint uses the library's network info.
    */
   protected TelemetryMessage(AgsMessageType type, String counterName, MessageFlags flags, EndpointPath endpoint) {
      this.productType = type;
      this.sendTime = 0L;
      this.requestContext = flags;
      if(endpoint.equals(EndpointPath.CE_PATH)) {
         this.appIdProvider = AcornComponent.getInstance();
      } else {
         this.appIdProvider = LibraryLoader.getLibrary().getNetworkInfo();
      }

      this.payload = new JsonObject();
      this.mode = endpoint;
      if(SessionUtils.isNullOrEmpty(counterName)) {
         this.timer = null;
      } else {
         this.timer = this.metricGroup.getCounter(counterName);
      }

      // When SessionUtils has an adid, it goes into the query of every request built from this
      // message.
      String adId = SessionUtils.getAdId();
      if(adId != null) {
         this.addHeader("adid", adId);
      }

   }

   /**
    * For example, base "B", path "/ping/p" and query "?ts=5..." give "B/ping/p?ts=5...".
    */
   private String buildUrl(String pathParam, String appId) {
      String url;
      // Suppressed messages carry only the path, without base URL or query.
      if(!this.isSuppressed()) {
         url = this.getBaseUrl() + this.buildPath(pathParam) + this.buildQuery(appId);
      } else {
         url = this.buildPath((String)null);
      }

      return url;
   }

   /**
    * Order is ts in seconds, av from a fixed Version, each stored parameter in Hashtable order
    * (which is unspecified), and appid last. For example, ts 5, one parameter ls=s1 and app id a
    * give ?ts=5&av=<version>&ls=s1&appid=a.
    */
   private String buildQuery(String appId) {
      StringBuilder query = new StringBuilder();
      Version version = new Version("4.8.97.245");
      query.append("?ts=");
      query.append(System.currentTimeMillis() / 1000L);
      query.append("&av=");
      query.append(version.getVersionString());
      Enumeration keys = this.headers.keys();

      while(keys.hasMoreElements()) {
         String key = (String)keys.nextElement();
         query.append("&");
         query.append(key);
         query.append("=");
         query.append((String)this.headers.get(key));
      }

      query.append("&appid=");
      query.append(appId);
      return query.toString();
   }

   /**
    * A delivery flag in MessageFlags makes the URL path-only and also marks the request as ad hoc.
    */
   private boolean isSuppressed() {
      return this.requestContext.hasDeliveryFlag();
   }

   private String getBaseUrl() {
      return this.mode.getName();
   }

   protected String getAppId() {
      return this.appIdProvider.getSuffix();
   }

   /**
    * Each request property is read from one MessageFlags query, paired exactly as written.
    * configureRequest runs last, so the subclass sets method and body on a request that already
    * carries its flags.
    */
   HttpMessage buildRequest(String pathParam, String appId) {
      HttpMessage request = new HttpMessage(this.buildUrl(pathParam, appId));
      request.setHighPriority(this.isCached());
      request.setReliable(this.isCategorized());
      request.setRetryable(this.isReliable());
      request.setProxied(this.isBatched());
      request.setAdHoc(this.isSuppressed());
      this.configureRequest(request);
      return request;
   }

   protected JsonObject getPayloadObject(String key) {
      return this.payload.getObject(key);
   }

   protected JsonObject getPayload() {
      return this.payload;
   }

   /**
    * Also used by toString, so logging a message prints its payload.
    */
   String getPayloadJson() {
      return this.payload.toString();
   }

   final AgsMessageType getType() {
      return this.productType;
   }

   public long getSendTime() {
      return this.sendTime;
   }

   public void cancelTimer() {
      if(this.timer != null) {
         this.timer.increment();
      }

   }

   final boolean isSecure() {
      return this.requestContext.hasEventTypeC();
   }

   final boolean isRetryable() {
      return this.requestContext.hasNetworkFlag();
   }

   final boolean isBatched() {
      return this.requestContext.hasQualityFlag();
   }

   final boolean isCached() {
      return this.requestContext.hasOriginFlag();
   }

   final boolean isReliable() {
      return this.requestContext.hasChannelFlag();
   }

   final boolean isCategorized() {
      return this.requestContext.hasCategoryFlag();
   }

   void setCallback(YesNoFlag flag) {
      this.requestContext.setEventType(flag);
   }

   /**
    * Stores the configuration id as "cid" in the payload's "stl" entry for this app id. With no
    * "stl" object nothing happens; with "stl" but no entry for the app id, only an error is
    * logged.
    */
   void applyConfigId(int configId) {
      JsonObject stl = this.getPayload().getObject("stl");
      if(stl != null) {
         JsonObject appEntry = stl.getObject(this.appIdProvider.getSuffix());
         if(appEntry != null) {
            try {
               appEntry.putInt("cid", configId);
            } catch (JsonException e) {
               this.logger.error(this, "unable to set configuration id into context message");
            }
         } else {
            this.logger.error(this, "application id (" + this.appIdProvider.getSuffix() + ")missing from context message");
         }

      }
   }

   /**
    * Replaces the whole payload, so values added earlier through the helpers are no longer in it.
    */
   protected void setPayload(JsonObject newPayload) {
      this.payload = newPayload;
   }

   /**
    * Sent as the "ls" query parameter, not in the payload.
    */
   public final void setSessionId(String sessionId) {
      this.addHeader("ls", sessionId);
   }

   /**
    * Synchronized so that concurrent constructions never share an id. The pre-increment makes the
    * first id one above the seed; for example, a clock of 1000 gives 1001, then 1002.
    */
   private static synchronized long nextTransactionId() {
      return ++lastTransactionId;
   }

   /**
    * Identifies this request and, through ServerResponse, its response.
    */
   public long getTransactionId() {
      return this.transactionId;
   }

   /**
    * The holder receives the response's status and ServerResponse, then runs.
    */
   void setResponseHolder(ResponseHolder holder) {
      this.responseHolder = holder;
   }

   ResponseHolder getResponseHolder() {
      return this.responseHolder;
   }

   public void setSendTime(long time) {
      this.sendTime = time;
   }

   /**
    * Each addPayload helper logs a JsonException instead of throwing, so a failed put leaves that
    * key out and the caller carries on.
    */
   protected void addPayloadFlag(String key) {
      try {
         this.payload.putBoolean(key, true);
      } catch (JsonException e) {
         this.logger.error(this, "unable to add payload parameter: " + key + " error: " + e.toString());
      }

   }

   protected void addPayloadInt(String key, int value) {
      try {
         this.payload.putInt(key, value);
      } catch (JsonException e) {
         this.logger.error(this, "unable to add payload parameter: " + key + " integer value: " + value + " error: " + e.toString());
      }

   }

   protected void addPayloadLong(String key, long value) {
      try {
         this.payload.putLong(key, value);
      } catch (JsonException e) {
         this.logger.error(this, "unable to add payload parameter: " + key + " long value: " + value + " error: " + e.toString());
      }

   }

   protected void addPayloadObject(String key, JsonObject value) {
      try {
         this.payload.putObject(key, value);
      } catch (JsonException e) {
         this.logger.error(this, "unable to add payload parameter: " + key + " JSON Object value: " + value.toString() + " error: " + e.toString());
      }

   }

   public String toString() {
      return this.getPayloadJson();
   }

   protected void addPayloadString(String key, String value) {
      try {
         this.payload.putString(key, value);
      } catch (JsonException e) {
         this.logger.error(this, "unable to add payload parameter: " + key + " string value: " + value + " error: " + e.toString());
      }

   }

   protected void addPayloadBoolean(String key, boolean value) {
      try {
         this.payload.putBoolean(key, value);
      } catch (JsonException e) {
         this.logger.error(this, "unable to add payload parameter: " + key + " error: " + e.toString());
      }

   }

   /**
    * Null keys and values become the text "null" because Hashtable rejects null; a repeated key
    * replaces the earlier value.
    */
   protected void addHeader(String key, String value) {
      String keyText = key;
      if(key == null) {
         keyText = "null";
      }

      String valueText = value;
      if(value == null) {
         valueText = "null";
      }

      this.headers.put(keyText, valueText);
   }

   /**
    * Returns the path that follows the base URL; for suppressed messages it is called with null
    * and the result is the whole URL.
    */
   protected abstract String buildPath(String pathParam);

   /**
    * Receives the retry count and the request, whose body becomes the reply text; the request may
    * be null.
    */
   public abstract ServerResponse createResponse(int retryCount, HttpMessage request);

   /**
    * Sets the method, content type and body; buildRequest calls it last.
    */
   protected abstract void configureRequest(HttpMessage request);
}
