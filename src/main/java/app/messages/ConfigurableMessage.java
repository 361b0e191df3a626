/*
 * Base for messages whose only flag choices are the ce flag, the API-version setting and the
 * endpoint path.
 */
package app.messages;

abstract class ConfigurableMessage extends TelemetryMessage
   {
   ConfigurableMessage(AgsMessageType msgType, String mcsCounter, YesNoFlag ceFlag, YesNoSetting2 apiVersion, EndpointPath configPath)
      {
      super(msgType, mcsCounter, new MessageFlags(YesNoToggle.NO, YesNoPrompt.NO, YesNoResponse.NO, ceFlag, YesNoIndicator.NO, apiVersion), configPath);
      }
   }
