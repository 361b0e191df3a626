package app.messages;

import json.JsonException;
import json.JsonObject;

/**
 * Utilities to support the construction of network information messages.
 */
public abstract class NetworkInfoUtil
{

   /**
    * Encode the binary flags transmitted to the AS endpoint.
    * 
    * @param trafficOut true if output traffic flag
    * @param trafficIn true if input traffic flag
    * @param bluetoothEnabled true if bluetooth is enabled
    * @param gpsEnabled true if gps is enabled
    * @param wifiEnabled true if wifi is enabled
    * @param batteryflag the battery flag
    * @param useCellular true if cellular is preferred
    * @return the flags as a string of 0 and 1 characters
    */
   public static String encodeFlags( boolean trafficOut, boolean trafficIn, boolean bluetoothEnabled,
                                     boolean gpsEnabled, boolean wifiEnabled, boolean batteryflag,
                                     boolean useCellular )
   {

      // Position matters: one character per flag in parameter order. With only gps and cellular
      // set, the result is "0001001".
      String sb = trafficOut ? "1" : "0";
      sb += trafficIn ? "1" : "0";
      sb += bluetoothEnabled ? "1" : "0";
      sb += gpsEnabled ? "1" : "0";
      sb += wifiEnabled ? "1" : "0";
      sb += batteryflag ? "1" : "0";
      sb += useCellular ? "1" : "0";

      // The result is always exactly seven characters.
      return sb;
   }


   /**
    * Build some CDMA PLMN information.
    * 
    * @param vCarrierCode the tower carrier code
    * @param vCarrierNetwork the carrier network
    * @return the json PLMN
    */
   public static JsonObject buildCdmaPlmn( String vCarrierCode, String vCarrierNetwork )
   {
      // A JSON failure returns null instead of throwing, so callers must check for null. The four
      // builders differ only in the type value.
      try
      {
         JsonObject j = buildPlmnAttributes( vCarrierCode, vCarrierNetwork );

         JsonObject r = new JsonObject();
         r.put( "type", "cdma" );
         r.put( "att", j );
         return r;
      }
      catch( JsonException e )
      {
         return null;
      }
   }


   /**
    * Build some GSM PLMN information.
    * 
    * @param vCarrierCode the tower carrier code
    * @param vCarrierNetwork the carrier network
    * @return the json PLMN
    */
   public static JsonObject buildGsmPlmn( String vCarrierCode, String vCarrierNetwork )
   {
      try
      {
         JsonObject j = buildPlmnAttributes( vCarrierCode, vCarrierNetwork );

         JsonObject r = new JsonObject();
         r.put( "type", "gsm" );
         r.put( "att", j );
         return r;
      }
      catch( JsonException e )
      {
         return null;
      }
   }


   /**
    * Build some IDEN PLMN information.
    * 
    * @param vCarrierCode the tower carrier code
    * @param vCarrierNetwork the carrier network
    * @return the json PLMN
    */
   public static JsonObject buildIdenPlmn( String vCarrierCode, String vCarrierNetwork )
   {
      try
      {
         JsonObject j = buildPlmnAttributes( vCarrierCode, vCarrierNetwork );

         JsonObject r = new JsonObject();
         r.put( "type", "iden" );
         r.put( "att", j );
         return r;
      }
      catch( JsonException e )
      {
         return null;
      }
   }


   /**
    * Build a json PLMN element for the LTE cell tower.
    * 
    * @param vCarrierCode the carrier code
    * @param vCarrierNetwork the carrier network
    * @return the json PLMN object or null if unable to build
    */
   public static JsonObject buildLtePlmn( String vCarrierCode, String vCarrierNetwork )
   {
      try
      {
         JsonObject j = buildPlmnAttributes( vCarrierCode, vCarrierNetwork );

         JsonObject r = new JsonObject();
         r.put( "type", "lte" );
         r.put( "att", j );
         return r;
      }
      catch( JsonException e )
      {
         return null;
      }
   }


   /**
    * Build the json attributes of a PLMN element for the cell tower.
    * 
    * @param vCarrierCode the carrier code
    * @param vCarrierNetwork the carrier network
    * @return the json PLMN attributes
    */
   private static JsonObject buildPlmnAttributes( String vCarrierCode, String vCarrierNetwork ) throws JsonException
   {
      JsonObject r = new JsonObject();
      // Null values are left out rather than written, so two nulls give an empty att object.
      if( vCarrierNetwork != null )
      {
         // The network goes under vplmn and the code under hplmn.
         r.put( "vplmn", vCarrierNetwork );
      }
      if( vCarrierCode != null )
      {
         r.put( "hplmn", vCarrierCode );
      }
      return r;
   }
}
