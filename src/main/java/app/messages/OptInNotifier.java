/*
 * Sends an opt-in choice to the OTA task as a TriggerEvent2 through the shared EventDispatcher,
 * with an anonymous sender id. Both overloads return false when no dispatcher instance exists and
 * otherwise return the dispatcher's result. The second overload also passes a ResponseHolder along
 * with the event.
 */
package app.messages;

import app.task.EventDispatcher;
import app.task.TaskId;
import app.util.ResponseHolder;

public class OptInNotifier {

   private TaskId taskId;


   public OptInNotifier() {
      this.taskId = TaskId.ANON;
   }

   public boolean notifyOptIn(boolean optIn) {
      EventDispatcher dispatcher = EventDispatcher.getInstance();
      boolean dispatched;
      if(dispatcher != null) {
         app.messages.OtaTask.TriggerEvent2 event = new app.messages.OtaTask.TriggerEvent2(optIn);
         dispatched = dispatcher.dispatch(TaskId.OTA, event, this.taskId);
      } else {
         dispatched = false;
      }

      return dispatched;
   }

   public boolean notifyOptIn(boolean optIn, ResponseHolder holder) {
      EventDispatcher dispatcher = EventDispatcher.getInstance();
      boolean dispatched;
      if(dispatcher != null) {
         app.messages.OtaTask.TriggerEvent2 event = new app.messages.OtaTask.TriggerEvent2(optIn, holder);
         dispatched = dispatcher.dispatch(TaskId.OTA, event, this.taskId);
      } else {
         dispatched = false;
      }

      return dispatched;
   }
}
