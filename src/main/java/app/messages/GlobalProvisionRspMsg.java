package app.messages;

import json.JsonArray;
import json.JsonException;
import json.JsonObject;

/**
 * The response to a GlobalProvisionMsg.
 */
public class GlobalProvisionRspMsg extends ServerResponse
{

   /**
    * Create a GlobalProvisionRspMsg object.
    * 
    * @param sendTime the send time of the report
    * @param status the optional status code
    * @param response the payload
    */
   GlobalProvisionRspMsg( long sendTime, int status, String response )
   {
      super( AgsMessageType.GLOBAL_PROVISION, "GlobProvRspCnt", sendTime, status, response, YesNoResponse.NO );
   }


   /**
    * Return the provision record associated with this message if available.
    * 
    * @return the provision record or an empty record if not present
    */
   JsonObject getProvisionRecord()
   {
      try
      {
         // A JsonException yields an empty object rather than an exception; use hasProvision to
         // tell a missing key from an empty record.
         return getData().getJsonObject( "provision" );
      }
      catch( JsonException e )
      {
         return new JsonObject();
      }
   }


   /**
    * Return the resources record associated with this message if available.
    * 
    * @return the resources record or an empty record if not present
    */
   JsonArray getResourcesRecord()
   {
      try
      {
         // A JsonException yields an empty array; use hasResources to tell a missing key from an
         // empty list.
         return getData().getJsonArray( "resources" );
      }
      catch( JsonException e )
      {
         return new JsonArray();
      }
   }


   /**
    * Answer true if this response has a provision record.
    * 
    * @return provision or not.
    */
   boolean hasProvision()
   {
      // Checks only that the key is present, not its type.
      return getData().hasKey( "provision" );
   }


   /**
    * Answer true if this response has a resources record.
    * 
    * @return resources or not.
    */
   boolean hasResources()
   {
      return getData().hasKey( "resources" );
   }

}
