package app.messages;

import app.defect.AppLogger;
import app.defect.Subsystem;

/**
 * Error log of the OTA messages, under the sending message's class.
 */
final class MessageLogger
   {
   private MessageLogger()
      {
      }

   static void error(Object sender, String message)
      {
      AppLogger.error(Subsystem.OTA, sender.getClass(), message);
      }
   }
