package app.messages;

/**
 * The response to a DiagnosticsLogMsg.
 */
class DiagnosticsLogRspMsg extends ServerResponse
{

   /**
    * Create a DiagnosticsLogRspMsg object.
    * 
    * @param status the status
    * @param stamp the stamp
    */
   DiagnosticsLogRspMsg( int status, String stamp )
   {
      // Package-private response; the send time is 0 and the body is the stamp.
      super( AgsMessageType.DIAGNOSTIC_LOG, "DiagnosticsLogRspCnt", 0, status, stamp, YesNoResponse.NO );
   }

}
