/*
 * Builds the registration message that is posted as JSON to the CE endpoint under /reg/<param>.
 * Each constructor seeds an "stl" object holding an empty entry keyed by the app id suffix, which
 * TelemetryMessage.applyConfigId later fills with a "cid", and adds "pkgname". Callers then add
 * device, network and identity fields through the setters. Most setters skip a null value, so that
 * field is left out of the payload. The reply becomes a PowerOnResponse.
 */
package app.messages;

import acorn.core.LibraryLoader;
import acorn.core.SessionUtils;
import app.defect.AppLogger;
import app.defect.Subsystem;
import app.http2.HttpMessage;
import app.util.ResponseHolder;
import json.JsonException;
import json.JsonObject;

public class PowerOnMessage extends ConfigurableMessage {

   PowerOnMessage() {
      super(AgsMessageType.POWER_ON, "PowerOnMsgCnt", YesNoFlag.NO, YesNoSetting2.NO, EndpointPath.CE_PATH);
      JsonObject stl = new JsonObject();

      try {
         // A failure here is only logged, which leaves "stl" without the app entry that
         // applyConfigId looks for.
         stl.putObject(this.appIdProvider.getSuffix(), new JsonObject());
      } catch (JsonException e) {
         this.logger.error(this, "unable to add appId to \"stl\"");
      }

      this.addPayloadObject("stl", stl);
      this.addPayloadString("pkgname", SessionUtils.getLocaleCode());
   }

   public final String buildPath(String pathParam) {
      return "/reg/" + pathParam;
   }

   final void setAppVersion(String version) {
      this.addPayloadString("av", version);
   }

   /**
    * Expects a JSON object as text; text that fails to parse is logged and no "bat" field is
    * added.
    */
   final void setBattery(String batteryJson) {
      try {
         this.addPayloadObject("bat", new JsonObject(batteryJson));
      } catch (JsonException e) {
         AppLogger.error(Subsystem.OTA, PowerOnMessage.class, "badly formated battery level parameter: " + batteryJson);
      }

   }

   /**
    * The CDMA, GSM, iDEN and LTE setters all write the same "nw" key, each with an object built by
    * NetworkInfoUtil.
    */
   final void setCdmaNetwork(String mcc, String mnc) {
      this.addPayloadObject("nw", NetworkInfoUtil.buildCdmaPlmn(mcc, mnc));
   }

   /**
    * Skips both null and empty text, as setPin does; the identity setters below skip only null.
    */
   void setLocale(String locale) {
      if(!SessionUtils.isNullOrEmpty(locale)) {
         this.addPayloadString("locale", locale);
      }

   }

   final void setEsn(String esn) {
      if(esn != null) {
         this.addPayloadString("esn", esn);
      }

   }

   final void setEmail(String email) {
      if(email != null) {
         this.addPayloadString("email", email);
      }

   }

   final void setGsmNetwork(String mcc, String mnc) {
      this.addPayloadObject("nw", NetworkInfoUtil.buildGsmPlmn(mcc, mnc));
   }

   final void setIdenNetwork(String mcc, String mnc) {
      this.addPayloadObject("nw", NetworkInfoUtil.buildIdenPlmn(mcc, mnc));
   }

   final void setImei(String imei) {
      if(imei != null) {
         this.addPayloadString("imei", imei);
      }

   }

   final void setImsi(String imsi) {
      if(imsi != null) {
         this.addPayloadString("imsi", imsi);
      }

   }

   final void setLteNetwork(String mcc, String mnc) {
      this.addPayloadObject("nw", NetworkInfoUtil.buildLtePlmn(mcc, mnc));
   }

   final void setMeid(String meid) {
      if(meid != null) {
         this.addPayloadString("meid", meid);
      }

   }

   final void setMin(String min) {
      if(min != null) {
         this.addPayloadString("min", min);
      }

   }

   final void setMdmid(String mdmid) {
      if(mdmid != null) {
         this.addPayloadString("mdmid", mdmid);
      }

   }

   /**
    * Added even when null, unlike the optional identity fields.
    */
   final void setUserAgent(String userAgent) {
      this.addPayloadString("ua", userAgent);
   }

   final void setDeviceName(String deviceName) {
      this.addPayloadString("dn", deviceName);
   }

   final void setNai(String nai) {
      if(nai != null) {
         this.addPayloadString("nai", nai);
      }

   }

   /**
    * Passes the seven booleans, in argument order, to NetworkInfoUtil.encodeFlags and stores the
    * resulting single string under "cap".
    */
   final void setCapabilities(boolean first, boolean second, boolean third, boolean fourth, boolean fifth, boolean sixth, boolean seventh) {
      this.addPayloadString("cap", NetworkInfoUtil.encodeFlags(first, second, third, fourth, fifth, sixth, seventh));
   }

   /**
    * Also tags the environment: "dev" when the loaded library reports debug, otherwise "prd".
    */
   void setPlatform(String platform) {
      this.addPayloadString("pt", platform);
      if(LibraryLoader.getLibrary().isDebug()) {
         this.addPayloadString("env", "dev");
      } else {
         this.addPayloadString("env", "prd");
      }

   }

   void setPin(String pin) {
      if(!SessionUtils.isNullOrEmpty(pin)) {
         this.addPayloadString("pin", pin);
      }

   }

   final void setUserName(String userName) {
      if(userName != null) {
         this.addPayloadString("usr", userName);
      }

   }

   public ServerResponse createResponse(int retryCount, HttpMessage request) {
      String body;
      if(request != null) {
         body = request.getStringBody();
      } else {
         body = null;
      }

      return new PowerOnResponse(retryCount, body);
   }

   /**
    * Marks the request as a registration before attaching the JSON payload as the POST body.
    */
   public final void configureRequest(HttpMessage request) {
      request.setMethodPost();
      request.setRegistration(true);
      request.setJsonContentType();
      request.setStringEntity(this.getPayloadJson());
   }

   /**
    * Same payload setup as the no-argument constructor, plus a holder that receives the reply.
    */
   PowerOnMessage(ResponseHolder holder) {
      super(AgsMessageType.POWER_ON, "PowerOnMsgCnt", YesNoFlag.NO, YesNoSetting2.NO, EndpointPath.CE_PATH);
      this.setResponseHolder(holder);
      JsonObject stl = new JsonObject();

      try {
         stl.putObject(this.appIdProvider.getSuffix(), new JsonObject());
      } catch (JsonException e) {
         this.logger.error(this, "unable to add appId to \"stl\"");
      }

      this.addPayloadObject("stl", stl);
      this.addPayloadString("pkgname", SessionUtils.getLocaleCode());
   }
}
