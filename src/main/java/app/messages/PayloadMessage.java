package app.messages;

/**
 * A message carrying a simple payload item.
 */
public abstract class PayloadMessage extends ServerResponse
{

   /**
    * The payload is kept only here; the parent receives the type, counter, time, status and stamp
    * but not the payload.
    */
   private Object payload;


   /**
    * Create a PayloadMessage object.
    * 
    * @param messageType the type of the message
    * @param countId the message counter identifier
    * @param sendTime the message send time
    * @param respObj an object containing any application data
    * @param status the status associated with the message
    * @param stamp the stamp associated with the message
    */
   protected PayloadMessage( AgsMessageType messageType, String countId, long sendTime, Object respObj, int status,
                             String stamp )
   {
      // Payload messages always pass YesNoResponse.YES, whereas the plain responses in this
      // package pass NO.
      super( messageType, countId, sendTime, status, stamp, YesNoResponse.YES );
      payload = respObj;
   }

}
