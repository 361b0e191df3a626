package app.messages;

import acorn.core.SessionUtils;
import app.http2.HttpMessage;

/**
 * The global provision message requests the provisioning of the service.
 */
public class GlobalProvisionMsg extends BasicTelemetryMessage
{

   /**
    * Create a GlobalProvisionMsg object.
    */
   public GlobalProvisionMsg()
   {
      super( AgsMessageType.GLOBAL_PROVISION, "GlobProvMsgCnt", YesNoFlag.NO, EndpointPath.CE_PATH );
   }


   @Override
   public String buildPath( String endpointId )
   {
      // A null or empty endpoint id becomes the literal segment "null"; the session email is
      // always the last segment.
      if( SessionUtils.isNullOrEmpty( endpointId ) )
      {
         return "/null/" + SessionUtils.getEmail();
      }
      return "/" + endpointId + "/" + SessionUtils.getEmail();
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

      GlobalProvisionRspMsg rsp = new GlobalProvisionRspMsg( getSendTime(), status, response );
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
      // A GET with no body, so no content type or entity is set.
      message.setMethodGet();
   }

}
