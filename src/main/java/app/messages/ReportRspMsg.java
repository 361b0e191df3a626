package app.messages;

/**
 * The report rsd message represents the outcome of a report sent to the communication endpoint.
 */
public class ReportRspMsg extends PayloadMessage
{

   /**
    * Create a ReportRspMsg object.
    * 
    * @param sendTime the send time of the report
    * @param payload a payload object associated with the request message
    * @param status the status code
    * @param stamp the response stamp
    */
   public ReportRspMsg( long sendTime, Object payload, int status, String stamp )
   {
      // Send time and payload come from the request, whereas most other responses here pass 0.
      super( AgsMessageType.REPORT, "ReportRspCnt", sendTime, payload, status, stamp );
   }

}
