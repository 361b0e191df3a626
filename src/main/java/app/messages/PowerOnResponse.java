/*
 * Registration reply. isFirstPowerOn reads the "first" flag and returns false when the flag is
 * absent or the status was not 200.
 */
package app.messages;

public class PowerOnResponse extends ServerResponse {

   public PowerOnResponse(int retryCount, String body) {
      super(AgsMessageType.POWER_ON, "PowerOnRspCnt", 0L, retryCount, body, YesNoResponse.NO);
   }

   public boolean isFirstPowerOn() {
      return this.getData().getBoolean("first", false);
   }
}
