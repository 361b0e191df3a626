package app.messages;

import acorn.core.SessionUtils;
import app.http2.HttpMessage;
import app.timer.Clock;
import json.JsonArray;
import json.JsonException;
import json.JsonObject;

/**
 * A condition change message triggers an event and state change messages to be emitted.
 */
public class ConditionChangeMsg extends StateMessage
{

   /**
    * Captured once when the object is built; getCreationTime returns this value, not the "s" value
    * written by setUuidAndTimes.
    */
   private final long creationTime = Clock.getMonotonicTime();
   private boolean drivingState = false;
   private boolean conditionsFlag = false;
   private String uuid;

   /**
    * Shared by every instance. Each stampSequence call takes the current value and then advances
    * it, so the first stamp is 0.
    */
   private static int sequenceCounter = 0;


   /**
    * Create a ConditionChangeMsg object with the driver scope.
    */
   public ConditionChangeMsg()
   {
      // Driver scope. It uses the same type, counter name and path as the journey constructor;
      // only the scope differs, and no juuid is written.
      super( AgsMessageType.CONDITION_CHANGE, "ConditionChangeMsgCnt", YesNoFlag.NO, EndpointPath.PE_PATH );
      try
      {
         JsonObject stateRecord = getStateRecord();
         stateRecord.put( "scope", "driver" );
      }
      catch( JsonException e )
      {
         // A JSON failure is logged and the message is still built, without the scope entry.
         MessageLogger.error( this, "unable to set the application container" );
      }
   }


   /**
    * Return the state record for the message.
    * 
    * @return the state record
    */
   private JsonObject getStateRecord() throws JsonException
   {
      // Builds stl and the application entry on first use, so every setter can run in any order
      // and all of them write into the same nested object.
      JsonObject stl = getPayloadObject( "stl" );
      if( stl == null )
      {
         stl = new JsonObject();
         addPayloadObject( "stl", stl );
      }
      JsonObject ta = stl.getObject( ApplicationKey.getKey() );
      if( ta == null )
      {
         ta = new JsonObject();
         stl.put( ApplicationKey.getKey(), ta );
      }
      return ta;
   }


   @Override
   public String buildPath( String endpointId )
   {
      // The endpoint id is appended unchanged, so a null id gives "/state/null".
      return "/state/" + endpointId;
   }


   /**
    * Set the conditions that triggered the message.
    * 
    * @param drive the user driver status
    * @param vehTamper the vehicle tamper status
    * @param passengerStatus the user passenger status
    * @param emergency the emergency status
    * @param regulate the regulate status
    * @param stolen the stolen status
    * @param obd the status of the OBD interface
    * @param cptPermission the permission granted by the CPT
    * @param gmConformance the conformance level to the guideline
    */
   public void setCondition( TriStateFlag drive, TriStateFlag2 vehTamper, TriStateOption passengerStatus,
                             TriStateValue emergency, TriStateSetting regulate, InterruptCause stolen,
                             PermissionState obd, PermissionState cptPermission, ConformanceLevel gmConformance )
      throws JsonException
   {
      JsonObject stateRecord = getStateRecord();

      // Each field below takes 3 bits, from passengerStatus at bit 0 up to obd at bit 21, with
      // gmConformance from bit 24. A code above 7 spills into the next field. Example: drive code
      // 1 and passenger code 2 give 4096 + 2 = 4098.
      int value = 0;
      value = value + ( gmConformance.getValue() << 24 );
      value = value + ( obd.getValue() << 21 );
      value = value + ( cptPermission.getValue() << 18 );
      value = value + ( vehTamper.getValue() << 15 );
      value = value + ( drive.getValue() << 12 );
      // drivingState comes from the enum, not from the packed value; setDrivingState keeps the two
      // in step.
      drivingState = ( drive == TriStateFlag.YES );

      value = value + ( regulate.getValue() << 9 );
      value = value + ( stolen.getValue() << 6 );
      value = value + ( emergency.getValue() << 3 );
      value = value + passengerStatus.getValue();

      // Replaces any earlier cnd; setDrivingState later reads this value back and patches it.
      stateRecord.putInt( "cnd", value );
   }


   /**
    * Add a service condition to the message.
    * 
    * @param permission the permission name
    * @param state the state of the permission
    */
   public void addServiceCondition( String permission, PermissionState state ) throws JsonException
   {
      JsonObject sobj = getStateRecord();
      JsonObject scsv = new JsonObject();
      scsv.put( "permission", permission );
      scsv.put( "cnd", state.getName() );
      sobj.add( "services", scsv );
   }


   /**
    * @return the conditionsFlag
    */
   public boolean isConditionsFlag()
   {
      return conditionsFlag;
   }


   /**
    * @return the uuid
    */
   public String getUuid()
   {
      return uuid;
   }


   /**
    * @return the creationTime
    */
   public long getCreationTime()
   {
      return creationTime;
   }


   /**
    * @param conditionsFlag the conditionsFlag to set
    */
   public void setConditionsFlag( boolean conditionsFlag )
   {
      this.conditionsFlag = conditionsFlag;
   }


   /**
    * Report a setting change to an end user.
    * 
    * @param confStatus the conformance status
    * @param key the setting to change
    * @param value the new setting
    */
   public void reportSettingChange( ConformanceLevel confStatus, String key, String value ) throws JsonException
   {
      JsonObject stateRecord = getStateRecord();
      // Every report method writes the same "cause" key, so the last one called wins.
      stateRecord.put( "cause", "setting" );
      stateRecord.put( "usn", key );
      stateRecord.put( "usv", value );
   }


   /**
    * Report the driving period.
    * 
    * @param da the driver status
    * @param dd the driving distance
    */
   public void reportDrivingDistance( TriStateFlag da, long dd ) throws JsonException
   {
      JsonObject stateRecord = getStateRecord();
      // Shares the "driving" cause with reportDrivingVersion; distance and dvn are separate keys,
      // so both may be present.
      stateRecord.put( "cause", "driving" );
      stateRecord.putLong( "distance", dd );
   }


   /**
    * Report a driving trip.
    * 
    * @param da the driver status
    * @param dv the driving version information
    */
   public void reportDrivingVersion( TriStateFlag da, String dv ) throws JsonException
   {
      JsonObject stateRecord = getStateRecord();
      stateRecord.put( "cause", "driving" );
      stateRecord.put( "dvn", dv );
   }


   /**
    * Report the automatic emergency.
    * 
    * @param ae the automatic emergency
    */
   public void reportEmergency( TriStateOption ae ) throws JsonException
   {
      JsonObject stateRecord = getStateRecord();
      stateRecord.put( "cause", "emergency" );
   }


   /**
    * Report a passenger.
    * 
    * @param ps the passenger status
    */
   public void reportPassenger( TriStateValue ps ) throws JsonException
   {
      JsonObject stateRecord = getStateRecord();
      stateRecord.put( "cause", "passenger" );
   }


   /**
    * Report a regulation
    * 
    * @param rs the regulation status
    */
   public void reportRegulate( TriStateFlag2 rs ) throws JsonException
   {
      JsonObject stateRecord = getStateRecord();
      stateRecord.put( "cause", "regulate" );
   }


   /**
    * Report a service.
    * 
    * @param sp the service permission
    * @param sv the services version information
    */
   public void reportService( PermissionState sp, String sv ) throws JsonException
   {
      JsonObject stateRecord = getStateRecord();
      // Writes the same keys as reportServiceCause.
      stateRecord.put( "cause", "service" );
      stateRecord.put( "svn", sv );
   }


   /**
    * Report a stolen vehicle.
    * 
    * @param sv the stolen status
    */
   public void reportTamper( InterruptCause sv ) throws JsonException
   {
      JsonObject stateRecord = getStateRecord();
      stateRecord.put( "cause", "tamper" );
   }


   /**
    * Set the driving state.
    * 
    * @param drive the drive status
    */
   public void setDrivingState( TriStateFlag drive ) throws JsonException
   {
      JsonObject stateRecord = getStateRecord();
      // Reads cnd back, so it must follow setCondition.
      int value = stateRecord.getInt( "cnd" );
      // 0xFFFF8FFF clears bits 12 to 14, the drive field, and keeps every other field. Example:
      // 0x1003 with drive code 2 becomes 0x2003.
      value = ( value & 0xFFFF8FFF ) | ( drive.getValue() << 12 );
      stateRecord.putInt( "cnd", value );
      drivingState = ( drive == TriStateFlag.YES );
   }


   /**
    * Set the condition change uuid and send time.
    * 
    * @param juuid the journey uuid
    * @param creation the creation time in ms
    * @param time1970 the ms time in 1970
    */
   public void setUuidAndTimes( String juuid, long creation, long time1970 ) throws JsonException
   {
      JsonObject stateRecord = getStateRecord();

      // Stored under "uuid", whereas the journey constructor uses "juuid"; both paths update the
      // uuid field.
      stateRecord.put( "uuid", juuid );
      this.uuid = juuid;

      /*
       * The times are given in ms and recorded in seconds.
       */
      long s = creation / 1000;
      // Integer division truncates, so 1699999 ms is stored as 1699 s.
      long ltc = time1970 / 1000;
      stateRecord.putLong( "s", s );
      stateRecord.putLong( "ltc", ltc );
      // The zone offset is stored in seconds; 3600000 ms gives 3600.
      stateRecord.putInt( "tz", SessionUtils.getTimeZoneOffsetMillis() / 1000 );
   }


   /**
    * Set the geographical co-ordinates of the message recording
    * 
    * @param lat the latitude
    * @param lng the longitude
    * @param velocity the velocity
    */
   public void setGeoCoordinates( int lat, int lng, int velocity )
   {
      JsonObject stateRecord;
      try
      {
         stateRecord = getStateRecord();
         stateRecord.putInt( "lt", lat );
         stateRecord.putInt( "ln", lng );
         stateRecord.putInt( "v", velocity );
      }
      catch( JsonException e )
      {
         // The failure is only logged; callers get no exception.
         MessageLogger.error( this, "unable to set the condition change geo coordinates" );

      }
   }


   /**
    * Add a sequence number indicator to this message.
    */
   public void stampSequence()
   {
      // The counter advances even if writing the stamp then fails.
      int cs = sequenceCounter++;

      JsonObject stateRecord;
      try
      {
         stateRecord = getStateRecord();
         stateRecord.putInt( "cs", cs );
      }
      catch( JsonException e )
      {
         MessageLogger.error( this, "unable to set the condition change sequence number" );
      }
   }


   /**
    * Add a notification action to this message.
    * 
    * @param notifyEvents the notification events
    */
   public void reportNotify( JsonArray notifyEvents ) throws JsonException
   {
      JsonObject stateRecord = getStateRecord();
      // Replaces any earlier notify array.
      stateRecord.put( "notify", notifyEvents );
   }


   /**
    * Report the outage details with the current message.
    * 
    * @param msOutageReason the outage reason
    * @param msOutageStart the outage start
    * @param msOutageDuration the outage duration
    */
   public void reportOutage( String msOutageReason, long msOutageStart, int msOutageDuration ) throws JsonException
   {
      JsonObject stateRecord = getStateRecord();
      JsonObject reset = new JsonObject();
      reset.put( "outageReason", msOutageReason );
      reset.putLong( "outageStartTime", msOutageStart );
      reset.putInt( "outageDuration", msOutageDuration );
      // Outage fields are nested under "reset"; a second call replaces the whole object.
      stateRecord.put( "reset", reset );
   }


   /**
    * Report a service.
    * 
    * @param version the services version information
    */
   public void reportServiceCause( String version ) throws JsonException
   {
      JsonObject stateRecord = getStateRecord();
      stateRecord.put( "cause", "service" );
      stateRecord.put( "svn", version );
   }


   /**
    * Answer true if the driving state is set.
    * 
    * @return driving or not
    */
   public boolean isDriving()
   {
      return drivingState;
   }


   /**
    * Create the response message associated with the current message.
    * 
    * @param status the message status
    * @param message the http message
    * @return the response message
    */
   @Override
   public ServerResponse createResponse( int status, HttpMessage message )
   {
      // A null message gives a response with a null stamp rather than a failure.
      String response = null;
      if( message != null )
      {
         response = message.getStringBody();
      }

      ConditionChangeRspMsg rsp = new ConditionChangeRspMsg( status, response );
      return rsp;
   }


   /**
    * Configure this message in preparation for transmission to an endpoint.
    * 
    * @param message the http message
    */
   @Override
   public void configureRequest( HttpMessage message )
   {
      message.setMethodPost();
      message.setJsonContentType();
      // The payload is serialised to a string here, so setters called after this point are not
      // sent.
      message.setStringEntity( getPayloadJson() );
   }


   /**
    * Create a ConditionChangeMsg object with the journey scope.
    * 
    * @param juuid the optional journey uuid
    */
   public ConditionChangeMsg( String juuid )
   {
      super( AgsMessageType.CONDITION_CHANGE, "ConditionChangeMsgCnt", YesNoFlag.NO, EndpointPath.PE_PATH );
      try
      {
         JsonObject stateRecord = getStateRecord();
         // A null or empty juuid leaves both the juuid key and the uuid field unset; scope is
         // written either way.
         if( !SessionUtils.isNullOrEmpty( juuid ) )
         {
            stateRecord.put( "juuid", juuid );
            this.uuid = juuid;
         }
         stateRecord.put( "scope", "journey" );
      }
      catch( JsonException e )
      {
         MessageLogger.error( this, "unable to set the application container" );
      }
   }

}
