package app.messages;

import app.http2.HttpMessage;
import files.FirmwareFile;

/**
 * The request for a custom graphic.
 */
public class CusGraphicMsg extends BasicTelemetryMessage
{

   /**
    * Null until setPath is called. buildPath returns it as the whole path and ignores the endpoint
    * id.
    */
   private String path;


   /**
    * Create a CusGraphicMsg object.
    */
   public CusGraphicMsg()
   {
      super( AgsMessageType.CUSTOM_GRAPHIC, "CusGraphicMsgCnt", YesNoFlag.YES, EndpointPath.EMPTY_PATH );
   }


   @Override
   public String buildPath( String endpointId )
   {
      return path;
   }


   /**
    * Set the link to the compressed custom graphic.
    * 
    * @param link the link to the custom graphic
    */
   public void setPath( String link )
   {
      path = link;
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
      FirmwareFile response = null;
      if( message != null )
      {
         response = message.getFile();
      }

      // Unlike the string responses, this one carries the downloaded file and the request's send
      // time; the file is null when there is no message.
      CusGraphicRspMsg rsp = new CusGraphicRspMsg( getSendTime(), status, response );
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
      message.setMethodGet();
   }

}
