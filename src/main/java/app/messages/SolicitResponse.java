/*
 * Reply to a solicit ping that keeps the send time of its request.
 */
package app.messages;

public class SolicitResponse extends ServerResponse {

   SolicitResponse(long sendTime, int retryCount, String body) {
      super(AgsMessageType.SOLICIT, "SolicitRspCnt", sendTime, retryCount, body, YesNoResponse.NO);
   }
}
