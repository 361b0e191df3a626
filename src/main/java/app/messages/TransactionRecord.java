/*
 * Task event addressed to a target task and named by recordName, which also names the TaskEvent.
 * The JSON payload and its text are set together by setPayload and stay null until then.
 */
package app.messages;

import app.task.TaskId;
import app.task.TaskEvent;
import json.JsonObject;

public abstract class TransactionRecord extends TaskEvent {

   private final TaskId target;
   private final String recordName;
   private JsonObject payload;
   private String payloadText;


   public TransactionRecord(TaskId target, String recordName) {
      super(recordName);
      this.target = target;
      this.recordName = recordName;
   }

   TaskId getTarget() {
      return this.target;
   }

   public JsonObject getPayload() {
      return this.payload;
   }

   public String getPayloadText() {
      return this.payloadText;
   }

   void setPayload(JsonObject payload, String payloadText) {
      this.payload = payload;
      this.payloadText = payloadText;
   }
}
