/*
 * Base for messages whose request path is just a label supplied by the subclass.
 */
package app.messages;

public abstract class BaseNamedMessage extends TelemetryMessage
   {
   public BaseNamedMessage(AgsMessageType messageType, String counterName)
      {
      // The counter name goes to the superclass as an empty string and is kept here as the label.
      // buildPath therefore returns it as the whole path.
      super(messageType, "", new MessageFlags(YesNoToggle.NO, YesNoPrompt.NO, YesNoResponse.NO, YesNoFlag.YES,
            YesNoIndicator.NO, YesNoSetting2.NO,YesNoSetting.YES), EndpointPath.EMPTY_PATH);
      this.label = counterName;
      }


   @Override
   public String buildPath(String baseUrl)
      {
      return this.getLabel();
      }

   public String getLabel()
      {
      return this.label;
      }

   private final String label;
   }
