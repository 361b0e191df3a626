/*
 * Builds the solicit ping that is posted as JSON to the CE endpoint under /ping/<param>, with an
 * optional device name. Unlike the other replies here, its SolicitResponse carries this message's
 * send time. The holder constructor sets the event flag to YES and the plain constructor to NO.
 */
package app.messages;

import app.http2.HttpMessage;
import app.util.ResponseHolder;

public class SolicitMessage extends StateMessage {

   SolicitMessage() {
      super(AgsMessageType.SOLICIT, "SolicitMsgCnt", YesNoFlag.NO, EndpointPath.CE_PATH);
   }

   public final String buildPath(String pathParam) {
      return "/ping/" + pathParam;
   }

   final void setDeviceName(String deviceName) {
      this.addPayloadString("dn", deviceName);
   }

   public ServerResponse createResponse(int retryCount, HttpMessage request) {
      String body;
      if(request != null) {
         body = request.getStringBody();
      } else {
         body = null;
      }

      return new SolicitResponse(this.getSendTime(), retryCount, body);
   }

   public final void configureRequest(HttpMessage request) {
      request.setMethodPost();
      request.setJsonContentType();
      request.setStringEntity(this.getPayloadJson());
   }

   public SolicitMessage(ResponseHolder holder) {
      super(AgsMessageType.SOLICIT, "SolicitMsgCnt", YesNoFlag.YES, EndpointPath.CE_PATH);
      this.setResponseHolder(holder);
   }
}
