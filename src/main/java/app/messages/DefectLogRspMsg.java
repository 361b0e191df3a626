package app.messages;

/**
 * The defect log rsd message represents the outcome of a log uploaded to the communication endpoint. The standard range
 * of responses apply.
 */
public class DefectLogRspMsg extends ServerResponse
{

   private final String logId;


   /**
    * Create a DefectLogRspMsg object.
    * 
    * @param status the status code
    * @param logId the log id
    * @param getStamp the response time
    */
   DefectLogRspMsg( int status, String logId, String getStamp )
   {
      super( AgsMessageType.DEFECT_LOG, "DefectLogRspCnt", 0, status, getStamp, YesNoResponse.NO );
      // Carries the request's log id so the outcome can be matched to its log; the send time is 0.
      this.logId = logId;
   }


   /**
    * @return the logId
    */
   public String getLogId()
   {
      return logId;
   }

}
