package app.messages;

/**
 * The response message to the ConfigMsg.
 */
public class ConfigRspMsg extends ServerResponse
{

   /**
    * Create a ConfigRspMsg object.
    * 
    * @param status the optional status code
    * @param stamp the optional time stamp
    */
   ConfigRspMsg( int status, String stamp )
   {
      // The send time is passed as 0; the response body becomes the stamp.
      super( AgsMessageType.CONFIGURATION, "ConfigRspCnt", 0, status, stamp, YesNoResponse.NO );
   }

}
