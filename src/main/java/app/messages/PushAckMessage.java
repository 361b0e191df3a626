/*
 * Acknowledges a push by posting JSON to the PE endpoint under /ping/<param>. Because the endpoint
 * is not CE_PATH, the "stl" entry is keyed by the suffix from the library's network info, and the
 * message text goes in "message".
 */
package app.messages;

import app.http2.HttpMessage;
import json.JsonException;
import json.JsonObject;

public class PushAckMessage extends StateMessage {

   public PushAckMessage() {
      super(AgsMessageType.PUSH_ACK, "PushAckMsgCnt", YesNoFlag.NO, EndpointPath.PE_PATH);
      JsonObject stl = new JsonObject();

      try {
         stl.putObject(this.appIdProvider.getSuffix(), new JsonObject());
      } catch (JsonException e) {
         this.logger.error(this, "unable to add appId to \"stl\"");
      }

      this.addPayloadObject("stl", stl);
   }

   public String buildPath(String pathParam) {
      return "/ping/" + pathParam;
   }

   public final void setMessage(String message) {
      this.addPayloadString("message", message);
   }

   /**
    * No response object is built for a push acknowledgement; callers receive null.
    */
   public ServerResponse createResponse(int retryCount, HttpMessage request) {
      return null;
   }

   public void configureRequest(HttpMessage request) {
      request.setMethodPost();
      request.setJsonContentType();
      request.setStringEntity(this.getPayloadJson());
   }
}
