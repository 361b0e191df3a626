package app.messages;

import json.JsonObject;

/**
 * The response to a ContextChangeMsg.
 */
public class ContextChangeRspMsg extends ServerResponse
{

   /**
    * Create a ContextChangeRspMsg object.
    * 
    * @param status the optional status code
    * @param stamp the optional time stamp
    */
   ContextChangeRspMsg( int status, String stamp )
   {
      // The send time is 0 and the response body is kept as the stamp; getApps reads "apps" from
      // the response data.
      super( AgsMessageType.CONTEXT_CHANGE, "ContextChangeRspCnt", 0, status, stamp, YesNoResponse.NO );
   }


   /**
    * Return the application options for this response.
    * 
    * @return the options
    */
   @Override
   public JsonObject getApps()
   {
      return getData().getObject( "apps" );
   }

}
