/*
 * Handles Firebase Cloud Messaging push messages and token refreshes for the app.
 * onMessageReceived saves the receipt time and then offers the raw "message" payload to Core. If
 * Core does not handle it, the payload is parsed as JSON and routed by its "aegis" cmd: OTA
 * solicit messages, pause or resume of core and updates, journey start or stop, flux toggling, or
 * a local activation broadcast. Anything unmatched is logged through dumpData. onNewToken persists
 * the token with two timestamps.
 */
package com.drarotec.policy.push;

import journey.JourneyController;

import core.AppUtils;
import core.Core;
import acorn.core.FluxStateController;

import android.content.Intent;
import android.util.Log;

import com.drarotec.policy.application.CogApplication;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.defect.Subsystem;
import logging.Logger;

import json.JsonException;
import json.JsonObject;

import app.messages.ConfigMsg;
import app.messages.ServerResponse;
import app.messages.SolicitMessage;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.task.EventDispatcher;
import app.task.TaskId;

import app.registry.PersistedValue;

import app.util.ResponseHolder;

/**
 * Handler for push messages sent from Google FCM
 */
public class CogFirebaseMessagingService extends FirebaseMessagingService {

  private final Logger logger = new Logger(Subsystem.PUSH);

  /**
   * Kept as a field, so the "influx" and "noflux" commands act on the same controller for the life
   * of this service instance.
   */
  private final FluxStateController fluxController = new FluxStateController();

  @Override
  public void onMessageReceived(final RemoteMessage remoteMessage) {

    // Saved before any payload check, so the receipt time is kept even when parsing or dispatch
    // fails later.
    new PersistedValue("platformSpecificPushReceived", 0L)
        .setLong(AppUtils.now())
        .save();

    String priorityStr = priorityName(remoteMessage.getPriority());
    String originalStr = priorityName(remoteMessage.getOriginalPriority());

    // When getData() is empty nothing else runs; such messages only update the timestamp above.
    if(remoteMessage.getData().size() > 0) {
      try {
        Core core = CogApplication.getCore();
        // The whole command travels as JSON text under the single "message" data key, and Core
        // gets the first chance to consume it.
        String rawMsg = remoteMessage.getData().get("message");
        if(core.handleMessage(rawMsg)) {
          // handled with built-in logic
          return;
        }
        try {
          JsonObject msgJson = new JsonObject(rawMsg);
          // Commands are nested, for example {"aegis":{"cmd":"pause"}}, and only the inner object
          // is used from here on.
          msgJson = msgJson.getObject("aegis");

          String cmd = msgJson.getString("cmd");

          // If the app is not activated, "ping" matches no later branch either, so it falls
          // through to dumpData.
          if (cmd.equals("ping") && core.isActivated()) {

            // Runs once the OTA task has stored its ServerResponse under RESPONSE_KEY; it logs
            // only when either checked value is not 200.
            ResponseHolder pingSolicitTask = new ResponseHolder() {
              @Override
              public void run() {
                final ServerResponse result = (ServerResponse) getValue(RESPONSE_KEY);
                if(result.getRetryCount() == 200
                    && result.getStatus() == 200) {
                  // success
                }
                else {
                  Logger.warn(Subsystem.OTA, CogFirebaseMessagingService.class,
                      "ping solicit failed - tstatus: " + result.getRetryCount() + " rstatus: " + result.getStatus());
                }
              }
            };

            SolicitMessage psreq = new SolicitMessage(pingSolicitTask);
            // Sent with an anonymous sender, so the outcome comes back only through the holder's
            // callback.
            EventDispatcher.getInstance().send(TaskId.OTA, psreq, TaskId.ANON);

            return;
          }
          if(cmd.equals("config") && core.isActivated()) {
            ResponseHolder configSolicitTask = new ResponseHolder() {
              @Override
              public void run() {
                final ServerResponse result = (ServerResponse) getValue(RESPONSE_KEY);
                if(result.getRetryCount() == 200
                    && result.getStatus() == 200) {
                  // success
                }
                else {
                  Logger.warn(Subsystem.OTA, CogFirebaseMessagingService.class,
                      "config failed - tstatus: " + result.getRetryCount() + " rstatus: " + result.getStatus());
                }
              }
            };

            ConfigMsg csreq = new ConfigMsg(configSolicitTask);
            EventDispatcher.getInstance().send(TaskId.OTA, csreq, TaskId.ANON);

            return;
          }
          // Resume and pause both require remote control and change core state and updates
          // together, using the same reason string.
          if(cmd.equals("resume") && core.isRemoteControlEnabled()) {
            core.resume("remoteCommand");
            core.resumeUpdates("remoteCommand");
            return;
          }
          if(cmd.equals("pause") && core.isRemoteControlEnabled()) {
            core.pause("remoteCommand");
            core.pauseUpdates("remoteCommand");
            return;
          }
          if(cmd.equals("startJourney")) {
            // Journey commands are not gated on activation or remote control.
            new JourneyController().start(false);
            return;
          }
          if(cmd.equals("stopJourney")) {
            new JourneyController().stop();
            return;
          }
          if(cmd.equals("influx") && core.isRemoteControlEnabled()) {
            core.resume("remoteCommand");
            core.resumeUpdates("remoteCommand");
            // Core is resumed before flux is activated; "noflux" below reverses this, deactivating
            // flux before pausing.
            fluxController.activateFlux();
            return;
          }
          if(cmd.equals("noflux") && core.isRemoteControlEnabled()) {
            fluxController.deactivateFlux();
            core.pause("remoteCommand");
            core.pauseUpdates("remoteCommand");
            return;
          }
          if(cmd.equals("activation")) {
            // The args.stoken value is forwarded as an extra in a LocalBroadcastManager broadcast,
            // which reaches only receivers registered in this process.
            JsonObject argsJson = msgJson.getObject("args");
            String streamToken = argsJson.getString("stoken");

            Intent i = new Intent();
            i.setAction("com.cogosense.action.ACTIVATE_APP_WITH_HASH");
            i.putExtra("com.cogosense.extra.S_TOKEN", streamToken);
            LocalBroadcastManager.getInstance(CogApplication.getInstance().getApplicationContext()).sendBroadcast(i);

            return;
          }

          // Reached by unknown commands and by gated commands whose condition failed.
          dumpData(remoteMessage.getData());
          return;
        } catch(JsonException x) {
          // Undecodable JSON is logged as raw text, and the data map is not dumped.
          Log.e("FCM", "unable to decode push message: " + rawMsg);
            return;
        }

      } catch(NullPointerException x) {
        // Any NullPointerException from the dispatch above is logged here with the data map, so it
        // does not escape the service callback.
        Log.e("FCM", "Caught NullPointerException: " + x.getMessage());
        dumpData(remoteMessage.getData());
      }
    }
  }

  @Override
  public void onNewToken(final String token) {

    // Defaults of "" and 0L apply when a value has never been saved.
    final PersistedValue tokenState
        = new PersistedValue("platSpecPushTok", "");

    final PersistedValue tokenAgeState
        = new PersistedValue("platformSpecificPushTokenAge", 0L);

    final PersistedValue tokenReceivedState
        = new PersistedValue("platformSpecificPushTokenReceived", 0L);

    final String oldToken
        = tokenState.getString();

    tokenState.setString(token).save();

    // The age is reset only when the token changes. A refresh with the same token leaves the age
    // alone, while the received time below is updated every time.
    if(!oldToken.equals(token)) {
      tokenAgeState
          .setLong(AppUtils.now())
          .save();
    }

    tokenReceivedState
        .setLong(AppUtils.now())
        .save();

  }

  /**
   * Writes each entry as [key=value] at error level under the "FCM" tag, between start and end
   * markers. Values are cast to String.
   */
  private void dumpData(final Map map) {
    final Set<String> keys = map.keySet();
    final Iterator<String> iter = keys.iterator();
    Log.e("FCM", "Dumping Data start");
    while(iter.hasNext()) {
      final String key = iter.next();
      Log.e("FCM", "[" + key + "=" + (String)map.get(key) + "]");
    }
    Log.e("FCM", "Dumping Data end");
  }

  /**
   * Maps 0, 1 and 2 to names; any other code is shown as its number, for example 5 becomes
   * "Priority (5)".
   */
  private String priorityName(final int priority) {
    switch(priority) {
      case 0:
        return "Unknown";
      case 1:
        return "High";
      case 2:
        return "Normal";
      default:
        return "Priority (" + priority + ")";
    }
  }
}
