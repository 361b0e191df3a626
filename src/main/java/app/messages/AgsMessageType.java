/*
 * Named constants for each AGS message type, plus a factory that builds a fresh message object
 * from a type name. A static table maps each registered name to its message class. create looks
 * the name up there and instantiates that class reflectively. toString wraps the name in brackets
 * for logs.
 */
package app.messages;

import acorn.core.NamedValue;
import app.errors.UnsupportedTypeException;
import java.util.Hashtable;

public class AgsMessageType extends NamedValue
   {
   protected AgsMessageType(String name)
      {
      super(name);
      }

   /**
    * These constants must stay above the static block. Static initializers run in textual order,
    * so the block would read null names if they came later.
    */
   static final AgsMessageType POWER_ON = new AgsMessageType("AGS-POWER-ON");
   static final AgsMessageType SOLICIT = new AgsMessageType("AGS-SOLICIT");
   static final AgsMessageType DEFECT_LOG = new AgsMessageType("AGS-DEFECT-LOG");
   static final AgsMessageType DEFECT_REPORT = new AgsMessageType("AGS-DEFECT-REPORT");
   static final AgsMessageType CONTEXT_CHANGE = new AgsMessageType("AGS-CONTEXT-CHANGE");
   static final AgsMessageType REPORT = new AgsMessageType("AGS-REPORT");
   static final AgsMessageType GLOBAL_PROVISION = new AgsMessageType("AGS-GLOBAL-PROVISION");
   static final AgsMessageType CONDITION_CHANGE = new AgsMessageType("AGS-CONDITION-CHANGE");
   static final AgsMessageType PERF_METRIC_REPORT = new AgsMessageType("AGS-PERF-METRIC-REPORT");
   static final AgsMessageType CONFIGURATION = new AgsMessageType("AGS-CONFIGURATION");
   static final AgsMessageType DIAGNOSTIC_LOG = new AgsMessageType("AGS-DIAGNOSTIC-LOG");
   static final AgsMessageType PUSH_ACK = new AgsMessageType("AGS-PUSH-ACK");
   static final AgsMessageType CUSTOM_GRAPHIC = new AgsMessageType("AGS-CUSTOM-GRAPHIC");
   static final AgsMessageType BAI_DISCOVERY = new AgsMessageType("AGS-BAI-DISCOVERY");
   static final AgsMessageType SND_NOTICE_ALERT = new AgsMessageType("AGS-SND-NOTICE-ALERT");
   /**
    * ALL_ADHOC_SENT is never put in handlerRegistry, so create("AGS-ALL-ADHOC-SENT") throws
    * UnsupportedTypeException.
    */
   public static final AgsMessageType ALL_ADHOC_SENT = new AgsMessageType("AGS-ALL-ADHOC-SENT");
   /**
    * Keys are type names such as "AGS-REPORT" and values are Class objects. It must be initialized
    * before the static block that fills it.
    */
   static private final Hashtable handlerRegistry = new Hashtable();

   static
      {
      // Each registration keys the class by the constant's name string. A type left out of this
      // block can never be produced by create.
      handlerRegistry.put(POWER_ON.getName(), PowerOnMessage.class);
      PowerOnMessage powerOnMessage = new PowerOnMessage();
      handlerRegistry.put(SOLICIT.getName(), SolicitMessage.class);
      SolicitMessage solicitMessage = new SolicitMessage();
      handlerRegistry.put(DEFECT_LOG.getName(), DefectLogMsg.class);
      DefectLogMsg defectLogMsg = new DefectLogMsg();
      handlerRegistry.put(DEFECT_REPORT.getName(), DefectReportMsg.class);
      DefectReportMsg defectReportMsg = new DefectReportMsg();
      handlerRegistry.put(CONTEXT_CHANGE.getName(), ContextChangeMsg.class);
      ContextChangeMsg contextChangeMsg = new ContextChangeMsg();
      handlerRegistry.put(REPORT.getName(), ReportMsg.class);
      ReportMsg reportMsg = new ReportMsg();
      handlerRegistry.put(GLOBAL_PROVISION.getName(), GlobalProvisionMsg.class);
      GlobalProvisionMsg globalProvisionMsg = new GlobalProvisionMsg();
      handlerRegistry.put(CONDITION_CHANGE.getName(), ConditionChangeMsg.class);
      ConditionChangeMsg conditionChangeMsg = new ConditionChangeMsg();
      handlerRegistry.put(PERF_METRIC_REPORT.getName(), PerfMetricReportMessage.class);
      PerfMetricReportMessage perfMetricReportMessage = new PerfMetricReportMessage();
      handlerRegistry.put(CONFIGURATION.getName(), ConfigMsg.class);
      ConfigMsg configMsg = new ConfigMsg();
      handlerRegistry.put(DIAGNOSTIC_LOG.getName(), DiagnosticsLogMsg.class);
      DiagnosticsLogMsg diagnosticsLogMsg = new DiagnosticsLogMsg();
      handlerRegistry.put(PUSH_ACK.getName(), PushAckMessage.class);
      PushAckMessage pushAckMessage = new PushAckMessage();
      handlerRegistry.put(CUSTOM_GRAPHIC.getName(), CusGraphicMsg.class);
      CusGraphicMsg cusGraphicMsg = new CusGraphicMsg();
      handlerRegistry.put(BAI_DISCOVERY.getName(), BaiDiscoveryRequest.class);
      BaiDiscoveryRequest baiDiscoveryMsg = new BaiDiscoveryRequest();
      handlerRegistry.put(SND_NOTICE_ALERT.getName(), SendAlertMessage.class);
      SendAlertMessage alertMsg = new SendAlertMessage();
      }

   /**
    * Builds a new message for a type name. For example, create("AGS-SOLICIT") returns a new
    * SolicitMessage, and an unregistered name throws. The reflective instantiation needs an
    * accessible no-argument constructor on the registered class.
    */
   static TelemetryMessage create(String type) throws IllegalAccessException, InstantiationException
      {
      Object result;
      Class agsMessageClazz;
      agsMessageClazz = (Class)handlerRegistry.get(type);
      if(agsMessageClazz == null)
         {
         // An unknown name fails here, before any reflection is attempted, rather than returning
         // null.
         throw new UnsupportedTypeException(type);
         }
      result = agsMessageClazz.newInstance();
      // The cast fails with ClassCastException if a registered class is not a TelemetryMessage.
      return (TelemetryMessage)result;
      }

   @Override
   public String toString()
      {
      // For example, REPORT prints as "[AGS-REPORT]".
      return "[" + (this.getName()) + "]";
      }
   }
