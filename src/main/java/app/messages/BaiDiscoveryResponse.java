/*
 * Reply to a BAI discovery request, exposing the "bai" field of the response data.
 */
package app.messages;

import json.JsonException;

public class BaiDiscoveryResponse extends ServerResponse
   {
   BaiDiscoveryResponse(long sendTime, int msgId, String responseText)
      {
      super(AgsMessageType.BAI_DISCOVERY, "BaiDiscoveryRspCnt", sendTime, msgId, responseText, YesNoResponse.NO);
      }

   String getBaiValue() throws JsonException
      {
      String baiValue = this.getData().getString("bai");
      return baiValue;
      }

   /**
    * Check this before getBaiValue, which throws JsonException when the field is absent.
    */
   boolean hasBai()
      {
      return this.getData().has("bai");
      }
   }
