package app.messages;

import files.FirmwareFile;

/**
 * The response to a CusGraphicMsg.
 */
public class CusGraphicRspMsg extends ServerResponse
{

   /**
    * Create a CusGraphicRspMsg object.
    * 
    * @param sendTime the time the request was sent
    * @param status the optional status code
    * @param response the compressed custom graphic file
    */
   CusGraphicRspMsg( long sendTime, int status, FirmwareFile response )
   {
      // The file object goes in the stamp position of the parent constructor, alongside the
      // request send time.
      super( AgsMessageType.CUSTOM_GRAPHIC, "CusGraphicRspCnt", sendTime, status, response, YesNoResponse.NO );
   }

}
