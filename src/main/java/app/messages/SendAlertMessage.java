/*
 * Builds the alert notice that is posted as JSON to the CE endpoint under /sendnotice/<param>. It
 * carries a cause, a location, alert text, a destination and an optional emergency flag. Both
 * constructors set the event flag to YES, and the reply becomes a SendAlertResponse.
 */
package app.messages;

import app.http2.HttpMessage;
import app.util.ResponseHolder;

public class SendAlertMessage extends StateMessage {

   public SendAlertMessage() {
      super(AgsMessageType.SND_NOTICE_ALERT, "SndMsgAlertMsgCnt", YesNoFlag.YES, EndpointPath.CE_PATH);
   }

   public final String buildPath(String pathParam) {
      return "/sendnotice/" + pathParam;
   }

   /**
    * The three cause setters all write the same "cause" key.
    */
   public void setCauseAutoreply() {
      this.addPayloadString("cause", "autoreply");
   }

   public void setCauseRollover() {
      this.addPayloadString("cause", "rollover");
   }

   public void setCauseSos() {
      this.addPayloadString("cause", "sos");
   }

   /**
    * Both times are sent in seconds and the age in whole seconds using integer division; for
    * example, ageMillis 2999 gives age 2. Coordinates, altitude and accuracy are sent unchanged.
    */
   public final void setLocation(long utcTime, long locationTime, int latitude, int longitude, int altitude, int accuracy, int ageMillis) {
      this.addPayloadLong("utc", utcTime / 1000L);
      this.addPayloadLong("ltc", locationTime / 1000L);
      this.addPayloadInt("age", ageMillis / 1000);
      this.addPayloadInt("lt", latitude);
      this.addPayloadInt("ln", longitude);
      this.addPayloadInt("alt", altitude);
      this.addPayloadInt("acc", accuracy);
   }

   /**
    * Same fields and conversions as setLocation, plus speed as "v" and direction as "dir".
    */
   public final void setLocationWithSpeed(long utcTime, long locationTime, int latitude, int longitude, int altitude, int accuracy, int speed, int direction, int ageMillis) {
      this.addPayloadLong("utc", utcTime / 1000L);
      this.addPayloadLong("ltc", locationTime / 1000L);
      this.addPayloadInt("age", ageMillis / 1000);
      this.addPayloadInt("lt", latitude);
      this.addPayloadInt("ln", longitude);
      this.addPayloadInt("alt", altitude);
      this.addPayloadInt("acc", accuracy);
      this.addPayloadInt("v", speed);
      this.addPayloadInt("dir", direction);
   }

   public final void setAlert(String alert) {
      this.addPayloadString("alert", alert);
   }

   public final void setDestination(String destination) {
      this.addPayloadString("destination", destination);
   }

   /**
    * Adds "emergency" as true; without this call the key is absent rather than false.
    */
   public final void setEmergency() {
      this.addPayloadFlag("emergency");
   }

   public ServerResponse createResponse(int retryCount, HttpMessage request) {
      String body;
      if(request != null) {
         body = request.getStringBody();
      } else {
         body = null;
      }

      return new SendAlertResponse(retryCount, body);
   }

   public final void configureRequest(HttpMessage request) {
      request.setMethodPost();
      request.setJsonContentType();
      request.setStringEntity(this.getPayloadJson());
   }

   /**
    * Same as the no-argument constructor, with a holder that receives the reply.
    */
   public SendAlertMessage(ResponseHolder holder) {
      super(AgsMessageType.SND_NOTICE_ALERT, "SndMsgAlertMsgCnt", YesNoFlag.YES, EndpointPath.CE_PATH);
      super.setResponseHolder(holder);
   }
}
