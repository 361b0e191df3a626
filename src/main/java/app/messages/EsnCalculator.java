/*
 * Classifies a device ID string by its length and characters, then derives its hex ESN and pESN
 * strings on demand. The constructor sets the four public flags, and getHexEsn and getPesn pick a
 * conversion from them. Results are cached in fields after the first successful computation. The
 * marker " -- " stands for any value that cannot be derived.
 */
package app.messages;

import acorn.core.LibraryLoader;
import acorn.core.SdkException;
import acorn.core.SessionUtils;
import app.defect.AppLogger;
import app.defect.Subsystem;
import app.store.Digest;
import java.io.UnsupportedEncodingException;

public class EsnCalculator
   {
   public EsnCalculator(String rawId)
      {
      /**
       * Sniff the ID to figure out which ID we have and what the
       * corresponding hardware ID and pESN values are
       *
       */
      this.isLongId = false;
      this.isShortId = false;
      this.isHex = false;
      this.isDecimal = false;
      this.rawId = rawId;
      // Upper-casing lets lowercase hex digits pass the character check. rawId must not be null.
      this.normalizedId = rawId.toString().toUpperCase();
      for (int i = 0; i < this.normalizedId.length(); i++)
         {
         char c = this.normalizedId.charAt(i);
         switch (c)
            {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case 'A':
            case 'B':
            case 'C':
            case 'D':
            case 'E':
            case 'F':
               continue;
            }
         // Any character outside 0-9 and A-F ends classification with all four flags false.
         // getPesn and getHexEsn then return " -- ".
         return;
         }

      // Once every character is a hex digit, length alone picks the class. A 14-character
      // all-digit ID is still treated as hex. Lengths other than 18, 14, 11 or 8 leave every flag
      // false.
      if (this.normalizedId.length() == 18)
         {
         this.isLongId = true;
         this.isDecimal = true;
         return;
         }
      if (this.normalizedId.length() == 14)
         {
         this.isLongId = true;
         this.isHex = true;
         return;
         }
      if (this.normalizedId.length() == 11)
         {
         this.isShortId = true;
         this.isDecimal = true;
         return;
         }
      if (this.normalizedId.length() == 8)
         {
         this.isShortId = true;
         this.isHex = true;
         return;
         }
      }

      /**
       * Prepends padChar recursively until the length reaches theLength, and never truncates. For
       * example, padLeft("7B", 2, "0") returns "7B" unchanged, and padLeft("1", 6, "0") returns
       * "000001".
       */
      protected static String padLeft(String theString, int theLength, String padChar)
      {
      /**
       * Utility method to left pad a string to length theLength with padChar characters
       *
       */
      String workString = theString;
      if (workString.length() >= theLength)
         {
         return workString;
         }
      else
         {
         workString = padChar + workString;

         return EsnCalculator.padLeft(workString, theLength, padChar);
         }
      }

      /**
       * Splits rawStr at offsetIndex, parses each part in oldBase, rewrites it in newBase and
       * left-pads it with zeros to its group width. For example, ("12300000001", 10, 16, 3, 2, 6)
       * gives "7B" + "000001" = "7B000001". A part whose value needs more digits than its width
       * comes out longer, because padding never truncates.
       */
      protected static String encodeSegments(String rawStr, int oldBase, int newBase, int offsetIndex, int firstGroupCount, int secondGroupCount)
   {
   /**
    * The padding characters and uppercase transformation may not be appropriate for all uses
    *
    */
   String firstGroup = rawStr.toString().substring(0, offsetIndex);
   String secondGroup = rawStr.toString().substring(offsetIndex);
   long firstGroupLong = Long.parseLong(firstGroup, oldBase);
   long secondGroupLong = Long.parseLong(secondGroup, oldBase);
   String firstGroupStr = Long.toString(firstGroupLong, newBase);
   String secondGroupStr = Long.toString(secondGroupLong, newBase);
   firstGroupStr = EsnCalculator.padLeft(firstGroupStr, firstGroupCount, "0");
   secondGroupStr = EsnCalculator.padLeft(secondGroupStr, secondGroupCount, "0");

   String result = firstGroupStr + secondGroupStr;
   return result.toUpperCase();
   }

   /**
    * Hashes the seven ESN bytes with SHA-1 and returns "80" followed by the last six hex digits of
    * the digest. Short IDs have no long form to hash and get the marker.
    */
   protected String computePesn()
      {
      if (this.isShortId == true)
         {
         return " -- ";
         }
      String hexEsnStr = null;
      if (this.isDecimal)
         {
         // Decimal long IDs are first converted to their 14-hex-digit form so both kinds are
         // hashed alike.
         hexEsnStr = this.getHexEsn();
         }
      else
         {
         hexEsnStr = this.normalizedId;
         }
      // Short is used because a pair such as "FF" parses to 255, which does not fit a signed byte.
      short byte0 = Short.parseShort(hexEsnStr.substring(0, 2), 16);
      short byte1 = Short.parseShort(hexEsnStr.substring(2, 4), 16);
      short byte2 = Short.parseShort(hexEsnStr.substring(4, 6), 16);
      short byte3 = Short.parseShort(hexEsnStr.substring(6, 8), 16);
      short byte4 = Short.parseShort(hexEsnStr.substring(8, 10), 16);
      short byte5 = Short.parseShort(hexEsnStr.substring(10, 12), 16);
      final short byte6 = Short.parseShort(hexEsnStr.substring(12, 14), 16);
      char[] pesnChars = new char[7];
      pesnChars[0] = (char) byte0;
      pesnChars[1] = (char) byte1;
      pesnChars[2] = (char) byte2;
      pesnChars[3] = (char) byte3;
      pesnChars[4] = (char) byte4;
      pesnChars[5] = (char) byte5;
      pesnChars[6] = (char) byte6;
      // Each char holds one byte value from 0 to 255, so the ISO-8859-1 encoding below turns it
      // back into exactly that byte.
      String pesnString = new String(pesnChars, 0, 7);


      try
         {

            this.digest = LibraryLoader.getLibrary().getMessageDigest("SHA-1");
            this.digest.update(pesnString.getBytes("iso-8859-1"));
            byte[] digestValue = this.digest.getDigest();
            String sha1 = SessionUtils.toHex(digestValue);
            // The result is always eight characters, for example "80" plus the digest's final six
            // hex digits.
            String pesn = "80" + sha1.substring(sha1.length() - 6);
            String returnString = pesn.toUpperCase();
            this.pesnCache = returnString;
            return returnString;
         }
         catch (SdkException e)
         {
            // On failure the marker is returned without being cached here. getPesn then caches
            // whatever this returns.
            AppLogger.error(Subsystem.OTA, EsnCalculator.class, "Error while calculating pESN: " + e.getMessage());
            return " -- ";
         }
         // This will not get thrown
         catch (UnsupportedEncodingException ex)
            {
            AppLogger.error(Subsystem.OTA, EsnCalculator.class, "Error while calculating pESN: " + ex.getMessage());
            return " -- ";
            }
      }

   /**
    * Long IDs are hashed through computePesn, and short hex IDs are returned as normalized. Short
    * decimal IDs use encodeSegments with a 3-digit first group, giving two plus six hex digits.
    * Unclassified IDs get " -- ". Every outcome, including the marker, is cached.
    */
   public String getPesn()
      {
      /**
       * Return the pESN for the ID - long IDs are hashed, short hex IDs are returned as they are
       * and short decimal IDs are converted to hex
       *
       */
      String result = this.pesnCache;
      if (result != null)
         return result;
      if (this.isLongId == true)
         {
         this.pesnCache = this.computePesn();
         }
      else
         {
         if (this.isShortId && this.isHex)
            {
            this.pesnCache = this.normalizedId;
            }
         else if (this.isShortId && this.isDecimal)
            {
            // rawId is used here, not normalizedId; for an all-digit ID the two are the same.
            this.pesnCache = EsnCalculator.encodeSegments(this.rawId, 10, 16, 3, 2, 6);
            }
         else
            {
            this.pesnCache = " -- ";
            }
         }
      return this.pesnCache;
      }

   /**
    * Long hex IDs are returned as normalized. Long decimal IDs split after ten digits into groups
    * of eight and six hex digits, for example "0000000255"+"00000001" becomes "000000FF000001".
    */
   public String getHexEsn()
      {
      /**
       * Return the Hex ESN for this ID - short IDs have no corresponding Hex ESN value so a marker string
       * " -- " is returned
       *
       */
      String hexECN = this.hexEsnCache;
      if (hexECN != null)
         return hexECN;
      if (!this.isLongId)
         {
         // The marker for short or unclassified IDs is not cached, so later calls reach this check
         // again.
         return " -- ";
         }
      else
         {
         if ((this.isLongId) && (this.isHex))
            {
            this.hexEsnCache = this.normalizedId;
            }
         else
            {
            this.hexEsnCache = EsnCalculator.encodeSegments(this.rawId, 10, 16, 10, 8, 6);
            }
         }
      return this.hexEsnCache;
   }

   /**
    * The upper-cased form of rawId, used for classification and for hex results.
    */
   private String normalizedId;
   private String rawId;
   private String pesnCache;
   private String hexEsnCache;
   /**
    * Holds the SHA-1 digest object from the most recent pESN computation.
    */
   private Digest digest;
   /**
    * After construction, at most one of isLongId and isShortId is true, and at most one of isHex
    * and isDecimal; all four stay false for an unrecognized ID.
    */
   public boolean isLongId;
   public boolean isShortId;
   public boolean isHex;
   public boolean isDecimal;
}
