package app.messages;

import acorn.core.AcornComponent;
import app.http2.HttpMessage;
import json.JsonException;
import json.JsonObject;

/**
 * A context change message triggers an event and state change messages to be emitted.
 */
public class ContextChangeMsg extends StateMessage
{

   /**
    * Separate from the ConditionChangeMsg counter, shared by all ContextChangeMsg instances, and
    * starting at 0.
    */
   private static int sequenceCounter = 0;


   /**
    * Create a ContextChangeMsg object.
    */
   public ContextChangeMsg()
   {
      super( AgsMessageType.CONTEXT_CHANGE, "ContextChangeMsgCnt", YesNoFlag.NO, EndpointPath.REF_PATH );

      // The number is taken at construction, so every instance uses one up even if it is never
      // sent or the write below fails.
      int cs = sequenceCounter++;
      try
      {
         JsonObject stateRecord = getAppRecord();
         stateRecord.putInt( "cs", cs );
      }
      catch( JsonException e )
      {
         MessageLogger.error( this, "unable to set the context change sequence number" );
      }
   }


   /**
    * Return the state record for the message.
    * 
    * @return the state record
    */
   private JsonObject getAppRecord() throws JsonException
   {
      JsonObject stl = getPayloadObject( "stl" );
      if( stl == null )
      {
         stl = new JsonObject();
         addPayloadObject( "stl", stl );
      }
      // Keyed by the AcornComponent instance key, not by ApplicationKey as in ConditionChangeMsg.
      JsonObject ta = stl.getObject( AcornComponent.getInstance().getSuffix() );
      if( ta == null )
      {
         ta = new JsonObject();
         stl.put( AcornComponent.getInstance().getSuffix(), ta );
      }
      return ta;
   }


   @Override
   public String buildPath( String app )
   {
      // The caller's app value is appended unchanged.
      return "/state/" + app;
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

      ContextChangeRspMsg rsp = new ContextChangeRspMsg( status, response );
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
      message.setJsonContentType();
      message.setStringEntity( getPayloadJson() );
   }

}
