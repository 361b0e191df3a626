package app.messages;

import app.http2.HttpMessage;

/**
 * The message represents a report to be uploaded to the communication endpoint.
 */
public class ReportMsg extends AbstractLabeledMessage
{

   /**
    * Create a ReportMsg object.
    */
   public ReportMsg()
   {
      // The label "edrs" and YesNoPrompt.YES are fixed for every report.
      super( AgsMessageType.REPORT, "ReportMsgCnt", "edrs", YesNoPrompt.YES );
   }


   @Override
   public String buildPath( String endpointId )
   {
      // The path ends with getAppId(); endpoint "e1" and app id "a" give "/rep/e1/a".
      return "/rep/" + endpointId + "/" + getAppId();
   }


   /**
    * Create the response message associated with the current message.
    * 
    * @param status the message status
    * @param message the http message
    * @return the response message
    */
   @Override
   public ServerResponse createResponse( int status, HttpMessage message )
   {
      String response = null;
      if( message != null )
      {
         response = message.getStringBody();
      }

      // The request itself is passed on as the response payload.
      ReportRspMsg rsp = new ReportRspMsg( getSendTime(), this, status, response );
      return rsp;
   }

}
