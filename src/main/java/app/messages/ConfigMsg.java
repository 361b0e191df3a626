package app.messages;

import app.http2.HttpMessage;
import app.util.ResponseHolder;

/**
 * The configuration message is sent to the server.
 */
public class ConfigMsg extends ConfigurableMessage
{

   /**
    * Create a ConfigMsg object.
    */
   public ConfigMsg()
   {
      // Both constructors pass identical arguments; keep them in step when changing either one.
      super( AgsMessageType.CONFIGURATION, "ConfigMsgCnt", YesNoFlag.YES, YesNoSetting2.NO, EndpointPath.PE_PATH );
   }


   @Override
   public String buildPath( String endpointId )
   {
      // The endpoint id is appended unchanged; null gives "/cfg/null".
      return "/cfg/" + endpointId;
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

      ConfigRspMsg rsp = new ConfigRspMsg( status, response );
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

   /**
    * Create a ConfigMsg object and apply a configuration to it.
    * 
    * @param r the configuration to apply
    */
   public ConfigMsg(ResponseHolder r)
   {
	   super( AgsMessageType.CONFIGURATION, "ConfigMsgCnt", YesNoFlag.YES, YesNoSetting2.NO, EndpointPath.PE_PATH );
	   // The given configuration is applied once, right after the base object is built.
	   setResponseHolder(r);
   }
}
