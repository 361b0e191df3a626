/*
 * Base for telemetry messages that fix five of the six MessageFlags values and take the event flag
 * from the subclass.
 */
package app.messages;

public abstract class BasicTelemetryMessage extends TelemetryMessage {

   BasicTelemetryMessage(AgsMessageType type, String counterName, YesNoFlag eventFlag, EndpointPath endpoint) {
      super(type, counterName, new MessageFlags(YesNoToggle.NO, YesNoPrompt.NO, YesNoResponse.NO, eventFlag, YesNoIndicator.YES, YesNoSetting2.NO), endpoint);
   }
}
