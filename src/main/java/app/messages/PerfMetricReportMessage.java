/*
 * Builds the performance-metric report that is posted as JSON to the CE endpoint under
 * /stats/<param>/<appId>. The constructor marks the report "full", the setters add collection,
 * timing and guidance fields to the payload, and the server reply becomes a
 * PerfMetricReportResponse.
 */
package app.messages;

import acorn.core.SessionUtils;
import app.http2.HttpMessage;
import json.JsonObject;

public class PerfMetricReportMessage extends ConfigurableMessage {

   public PerfMetricReportMessage() {
      super(AgsMessageType.PERF_METRIC_REPORT, "PerfMetricReportMsgCnt", YesNoFlag.NO, YesNoSetting2.YES, EndpointPath.CE_PATH);
      this.addPayloadString("type", "full");
   }

   public final String buildPath(String pathParam) {
      return "/stats/" + pathParam + "/" + this.getAppId();
   }

   public final void setCollections(JsonObject collections) {
      this.addPayloadObject("collections", collections);
   }

   public final void setAccumulate(boolean accumulate) {
      this.addPayloadBoolean("accumulate", accumulate);
   }

   public final void setDuration(int duration) {
      this.addPayloadInt("duration", duration);
   }

   public final void setGuidance(String guidance) {
      this.addPayloadString("guidance", guidance);
   }

   /**
    * Writes "inc" to the same "type" key that the constructor set to "full".
    */
   public final void markIncrement() {
      this.addPayloadString("type", "inc");
   }

   public final void setLocalTime(long time) {
      this.addPayloadString("localtime", SessionUtils.formatIsoTime(time));
   }

   /**
    * Sent in whole seconds using integer division, so 1999 ms becomes 1.
    */
   public final void setTimestamp(long timeMillis) {
      this.addPayloadLong("timestamp", timeMillis / 1000L);
   }

   public final void setTimeZone(long offset) {
      this.addPayloadLong("tz", offset);
   }

   /**
    * With no request the body is null, which ServerResponse turns into status -1 with empty data.
    */
   public ServerResponse createResponse(int retryCount, HttpMessage request) {
      String body;
      if(request != null) {
         body = request.getStringBody();
      } else {
         body = null;
      }

      return new PerfMetricReportResponse(retryCount, body);
   }

   public final void configureRequest(HttpMessage request) {
      request.setMethodPost();
      request.setJsonContentType();
      request.setStringEntity(this.getPayloadJson());
   }
}
