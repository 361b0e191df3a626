package app.messages;

import app.http2.HttpMessage;

/**
 * The diagnostics log message represents a log to be uploaded to the communication endpoint.
 */
public class DiagnosticsLogMsg extends ConfigurableMessage
{

   /**
    * Collects text across appendLog calls and is never cleared, so a reused message resends
    * earlier text.
    */
   private StringBuffer logBuffer;


   /**
    * Create a DiagnosticsLogMsg object.
    */
   public DiagnosticsLogMsg()
   {
      super( AgsMessageType.DIAGNOSTIC_LOG, "DiagnosticsLogMsgCnt", YesNoFlag.NO, YesNoSetting2.YES,
             EndpointPath.PE_PATH );
      this.logBuffer = new StringBuffer();
   }


   @Override
   public String buildPath( String endpointId )
   {
      return "/post/" + endpointId;
   }


   /**
    * Append the log.
    * 
    * @param log the log to append
    */
   public void appendLog( String log )
   {
      // A null log appends the text "null", as StringBuffer does.
      logBuffer.append( log );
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

      DiagnosticsLogRspMsg rsp = new DiagnosticsLogRspMsg( status, response );
      return rsp;
   }


   /**
    * Configure this message in preparation for transmission to an endpoint.
    * 
    * @param message the http message
    */
   @Override
   public void configureRequest( HttpMessage message )
   {
      message.setMethodPost();
      // Sent with an HTML content type, using the whole buffer as the body.
      message.setHtmlContentType();
      message.setStringEntity( logBuffer.toString() );
   }

}
