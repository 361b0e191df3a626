package app.messages;

import acorn.core.SessionUtils;
import app.defect.AppLogger;
import app.defect.Subsystem;
import app.http2.HttpResponse;
import app.http2.HttpTransport;
import app.registry.ConfigLoader;
import app.registry.PersistedValue;
import app.registry.Registry;
import app.task.ManagedTask;
import app.task.Message2;
import app.task.TaskId;
import app.task.TaskMessage;
import app.timer.Clock;
import app.util.ResponseHolder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import json.JsonObject;

/**
 * The OTA task (TaskId.OTA). Each TelemetryMessage sent to it becomes an HTTP request for the
 * transport task; each result becomes the message's ServerResponse, which is applied (a
 * configuration goes into the registry, a provision record's settings too, and it marks the
 * device provisioned), given to the message's ResponseHolder and sent back to the task that sent
 * the message. A registration (power on) asks for the server host first when there is none, and
 * is followed by a configuration request.
 */
public class OtaTask extends ManagedTask
{
   static final int TIMEOUT_MILLIS = 20000;
   static final int MAX_ATTEMPTS = 3;

   private final AppLogger log = new AppLogger(Subsystem.OTA);
   /**
    * Transaction id (Long) to the Pending request.
    */
   private final Hashtable pending = new Hashtable();
   /**
    * Seconds between power on registrations.
    */
   private final PersistedValue registrationInterval = new PersistedValue("OPOI", 43200, true);
   /**
    * Monotonic time of the last successful registration, -1 before the first.
    */
   private long lastRegistration = -1;

   /**
    * A power on registration request: always, or only when one is overdue.
    */
   public static class TriggerEvent2 extends TaskMessage
   {
      final boolean whenOverdue;
      final ResponseHolder holder;

      public TriggerEvent2(boolean whenOverdue)
      {
         this(whenOverdue, null);
      }

      public TriggerEvent2(boolean whenOverdue, ResponseHolder holder)
      {
         this.whenOverdue = whenOverdue;
         this.holder = holder;
      }
   }

   private static class PushMessage extends TaskMessage
   {
      final JsonObject push;

      PushMessage(JsonObject push)
      {
         this.push = push;
      }
   }

   private static class Pending
   {
      final TaskId source;
      final TelemetryMessage message;

      Pending(TaskId source, TelemetryMessage message)
      {
         this.source = source;
         this.message = message;
      }
   }

   public OtaTask()
   {
      super(TaskId.OTA);
   }

   /**
    * A push from the server (its "acorn" object); handled on this task.
    */
   public void deliverPush(JsonObject push)
   {
      enqueueMsg(new PushMessage(push));
   }

   @Override
   protected void handleUnknownMessage(TaskId source, Message2 msg)
   {
      if (msg instanceof TelemetryMessage)
      {
         send(source, (TelemetryMessage) msg);
      }
      else if (msg instanceof HttpTransport.Result)
      {
         HttpTransport.Result result = (HttpTransport.Result) msg;
         onResult(result.getTransactionId(), result.getResponse());
      }
      else if (msg instanceof TriggerEvent2)
      {
         TriggerEvent2 trigger = (TriggerEvent2) msg;
         register(trigger.whenOverdue, trigger.holder);
      }
      else if (msg instanceof PushMessage)
      {
         // The push is acknowledged, and the configuration it may announce is fetched.
         PushAckMessage ack = new PushAckMessage();
         ack.setMessage(((PushMessage) msg).push.toString());
         send(getTaskId(), ack);
         send(getTaskId(), new ConfigMsg());
      }
      else
      {
         super.handleUnknownMessage(source, msg);
      }
   }

   private void send(TaskId source, TelemetryMessage msg)
   {
      msg.setSendTime(SessionUtils.getServerTimeMillis());
      pending.put(msg.getTransactionId(), new Pending(source, msg));
      if (!sendMsg(TaskId.TRANS, new HttpTransport.Request(msg.getTransactionId(), msg.buildRequest(SessionUtils.getDeviceId(), msg.getAppId()), TIMEOUT_MILLIS, MAX_ATTEMPTS)))
      {
         pending.remove(msg.getTransactionId());
         complete(source, msg, new HttpResponse(0, 8, "transport task is not running"));
      }
   }

   private void register(boolean whenOverdue, ResponseHolder holder)
   {
      if (whenOverdue && lastRegistration >= 0 && Clock.getMonotonicTime() - lastRegistration < registrationInterval.getInt() * 1000L)
      {
         // Not overdue: status 200 without a response.
         if (holder != null)
         {
            holder.putValue(ResponseHolder.STATUS_KEY, 200);
            holder.run();
         }
         return;
      }
      // Without a server host the provisioning host is asked for one first; the queue holds the
      // registration until the host is stored.
      if (SessionUtils.isNullOrEmpty(new PersistedValue("TSIPAA", "").getString()))
      {
         send(getTaskId(), new GlobalProvisionMsg());
      }
      PowerOnMessage msg = holder == null ? new PowerOnMessage() : new PowerOnMessage(holder);
      msg.setDeviceName(SessionUtils.getDeviceName());
      msg.setEmail(SessionUtils.getEmail());
      send(getTaskId(), msg);
   }

   private void onResult(long transactionId, HttpResponse response)
   {
      Pending request = (Pending) pending.remove(transactionId);
      if (request == null)
      {
         log.error(this, "response for unknown transaction id: " + transactionId);
         return;
      }
      complete(request.source, request.message, response);
   }

   private void complete(TaskId source, TelemetryMessage msg, HttpResponse response)
   {
      msg.cancelTimer();
      ServerResponse rsp = msg.createResponse(response.getStatus(), response.getBody());
      if (rsp != null)
      {
         rsp.setTransactionId(msg.getTransactionId());
         rsp.cancelTimer();
         apply(rsp);
      }
      ResponseHolder holder = msg.getResponseHolder();
      if (holder != null)
      {
         holder.putValue(ResponseHolder.STATUS_KEY, response.getStatus());
         if (response.getStatus() == -1)
         {
            holder.putValue(ResponseHolder.ERROR_KEY, response.getDiagnostic());
         }
         if (rsp != null)
         {
            holder.putValue(ResponseHolder.RESPONSE_KEY, rsp);
         }
         holder.run();
      }
      if (rsp != null && source != null && source != TaskId.ANON && source != getTaskId())
      {
         sendMsg(source, rsp);
      }
   }

   private void apply(ServerResponse rsp)
   {
      if (rsp.getStatus() != 200)
      {
         return;
      }
      if (rsp instanceof ConfigRspMsg)
      {
         new ConfigLoader(Registry.getInstance()).loadJsonOta(rsp.getData(), new Vector());
      }
      else if (rsp instanceof GlobalProvisionRspMsg && ((GlobalProvisionRspMsg) rsp).hasProvision())
      {
         // The provision record holds settings such as the server host (TSIPAA) and token. The
         // host goes last: storing it releases the messages that wait for it.
         JsonObject record = ((GlobalProvisionRspMsg) rsp).getProvisionRecord();
         for (Enumeration<String> keys = record.keys(); keys.hasMoreElements();)
         {
            String key = keys.nextElement();
            if (!key.equals("TSIPAA"))
            {
               new PersistedValue(key, "").set(record.getString(key)).save();
            }
         }
         SessionUtils.markProvisioned();
         new PersistedValue("TSIPAA", "").set(record.optString("TSIPAA")).save();
      }
      else if (rsp instanceof PowerOnResponse)
      {
         // Each registration is followed by a fetch of the configuration.
         lastRegistration = Clock.getMonotonicTime();
         send(getTaskId(), new ConfigMsg());
      }
   }
}
