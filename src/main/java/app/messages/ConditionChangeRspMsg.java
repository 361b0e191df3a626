package app.messages;

import json.JsonObject;

/**
 * The response to a ConditionChangeMsg.
 */
public class ConditionChangeRspMsg extends ServerResponse
{

   /**
    * Create a ConditionChangeRspMsg object.
    * 
    * @param status the optional status code
    * @param stamp the optional time stamp
    */
   ConditionChangeRspMsg( int status, String stamp )
   {
      // The send time is passed as 0; only the status and the body, as stamp, are carried.
      super( AgsMessageType.CONDITION_CHANGE, "ConditionChangeRspCnt", 0, status, stamp, YesNoResponse.NO );
   }


   /**
    * Return the application options for this response.
    * 
    * @return the options
    */
   @Override
   public JsonObject getApps()
   {
      // Exposes the "apps" object from the response data.
      return getData().getObject( "apps" );
   }

}
