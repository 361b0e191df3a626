package app.messages;

/**
 * A state message is an internal telemetry message with a given event type.
 */
public abstract class StateMessage extends TelemetryMessage
{

   /**
    * Create a StateMessage object.
    * 
    * @param messageType the message type
    * @param name the message name
    * @param eventType the event type
    * @param group the message group
    */
   public StateMessage( AgsMessageType messageType, String name, YesNoFlag eventType, EndpointPath group )
   {
      // Every state message is internal, with the prompt, response, indicator and setting flags
      // all set to NO; only eventType varies.
      super( messageType, name, new MessageFlags( MessageOrigin.INTERNAL, YesNoPrompt.NO, YesNoResponse.NO, eventType,
                                                  YesNoIndicator.NO, YesNoSetting2.NO ), group );
   }

}
