/*
 * Reply to an alert notice, counted as SndMsgAlertRspCnt, with a send time of zero.
 */
package app.messages;

public class SendAlertResponse extends ServerResponse {

   SendAlertResponse(int retryCount, String body) {
      super(AgsMessageType.SND_NOTICE_ALERT, "SndMsgAlertRspCnt", 0L, retryCount, body, YesNoResponse.NO);
   }
}
