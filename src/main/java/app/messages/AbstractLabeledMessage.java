/*
 * Base for labeled telemetry messages that are posted as JSON to the PE endpoint path. Subclasses
 * choose only the ecn flag, and every other message flag is fixed here. The acknowledged flag
 * starts false, and markAcknowledged sets it; nothing here clears it.
 */
package app.messages;

import app.http2.HttpMessage;
import json.JsonObject;

public abstract class AbstractLabeledMessage extends TelemetryMessage
   {
   AbstractLabeledMessage(AgsMessageType messageType, String counterName,
                                  String messageKind, YesNoPrompt ecnFlag)
      {
      super(messageType, counterName, new MessageFlags(
            YesNoToggle.NO, ecnFlag, YesNoResponse.YES,
            YesNoFlag.YES, YesNoIndicator.NO, YesNoSetting2.NO),
            EndpointPath.PE_PATH);
      this.label = messageKind;
      }

   public String getLabel()
      {
      return this.label;
      }
   private final String label;

   public final JsonObject getPayloadComponent()
      {
      return this.getPayload();
      }

   boolean isAcknowledged()
      {
      return this.acknowledged;
      }
   private boolean acknowledged;

   public void markAcknowledged()
      {
      this.acknowledged = true;
      }

   @Override
   public void configureRequest(HttpMessage httpMsg)
      {
      // The request body is the payload serialized to JSON, so the payload must be complete before
      // the request is configured.
      httpMsg.setMethodPost();
      httpMsg.setJsonContentType();
      httpMsg.setStringEntity(this.getPayloadJson());
      }
   }
