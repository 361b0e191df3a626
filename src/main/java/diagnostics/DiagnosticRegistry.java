package diagnostics;

import acorn.core.SessionUtils;
import acorn.core.Version;
import app.registry.PersistedValue;
import app.registry.RegistryListener;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import platform.OsVersionHelper;

/**
 * Centralized logging for diagnostic info.
 */
public class DiagnosticRegistry
{
	
	/**
	 * DiagnosticKey is an Entry in the Registry.  All Keys are defined in a list, see
	 *    DiagnosticRegistry.values
	 */
    private static class DiagnosticKey {
        /**
         * Current value of this key.
         */
        Object value;

        /**
         * Name of the key that can be used to do get/set operations.
         */
        String name;
        
        /**
         * Object type for this value.  A type will be assigned to every item in the key map so we can
         * easily verify it is getting the right type of data.
         */
        Class  type;
        
        /**
         * Creates a map entry with an empty value;
         */
        DiagnosticKey(String name, Class type)
        {
            this.name = name;
            this.type = type;
        }
    }
    
    /**
     * Holds only the entries that have been set at least once, keyed by name. The stored objects
     * are the same DiagnosticKey objects as in values, so each value actually lives in the static
     * array, and dumpSorted lists nothing that was never set.
     */
    private final Hashtable keys = new Hashtable();
    private RegistryListener sink;
    private       static DiagnosticRegistry  instance;
    
    private DiagnosticRegistry()
    {
    	
    }

    /**
	 * This provides the current build tag
	 * 
	 * @return String build tag
	 */
	public static String buildTag() {
		int vMajor = 4;
		int vMinor = 8;
		int vBuild = 97;
		final String version = 245 + "";
				
		Version v = new Version("" + vMajor + "." + vMinor + "." + vBuild + "." + version);
		
		String vstr = v.getVersionString();
		int b = v.getBuild();
		
		// The build number is appended straight after the OS version, with no separator between
		// them.
		return (vstr==null?"unknown":vstr)+"_"+OsVersionHelper.getOsVersion()+b;
	}
	
    /**
     * Provides access to the singleton.
     * 
     * @return the keyed registry object.
     */
    public static synchronized DiagnosticRegistry getInstance() {
        // Creation happens under the class lock, so concurrent first calls get the same registry.
        if (instance == null)
            instance = new DiagnosticRegistry();
        return instance;
    }
    
    /**
     * Get the device ID
     */
    public static String getDeviceId() {
    	// The user agent string serves as the device id.
    	return SessionUtils.getUserAgent();
    }
    
    /**
     * Get the session ID used by the core library
     */
    public static String getSessionId() {
    	return new PersistedValue("transportSessionID", "").get();
    }

    /**
     * All keys that may be stored in the Diagnostic Registry, each with the type of its value.
     * Using a key that is not defined here causes a run-time exception.
     */
    private static final DiagnosticKey[] values = {
       new DiagnosticKey( "SysEvent",                 String.class  )
       ,new DiagnosticKey( "GPSFixLatitude",           Double.class  )
       ,new DiagnosticKey( "GPSFixLongitude",          Double.class  )
       ,new DiagnosticKey( "GPSFixAltitude",           Float.class   )
       ,new DiagnosticKey( "GPSFixHorizontalAccuracy", Float.class   )
       ,new DiagnosticKey( "GPSFixSpeed",              Float.class   )
       ,new DiagnosticKey( "Vibration Analysis Freq",  Integer.class )
       ,new DiagnosticKey( "SampleTime",               Long.class    )
       
       ,new DiagnosticKey( "GPSSnr",                   String.class     )
       ,new DiagnosticKey( "GPSTimeToFirstFix",        Integer.class )
       ,new DiagnosticKey( "GPSTimeToSubsequentFix",   Integer.class )
       ,new DiagnosticKey( "HTTPNumSuccesses",         Integer.class )
       ,new DiagnosticKey( "HTTPNumFails",             Integer.class )
       ,new DiagnosticKey( "HTTPNumRetries",           Integer.class )
       ,new DiagnosticKey( "SamplingRate",             Long.class )
       ,new DiagnosticKey( "SampleSize",               Integer.class )
       ,new DiagnosticKey( "ReadTimeout",             Integer.class )
       ,new DiagnosticKey( "FluxState",                String.class  )
       ,new DiagnosticKey( "Driving",                  String.class  )
       ,new DiagnosticKey( "SleepMode",                Boolean.class  )
       ,new DiagnosticKey( "Push",                		String.class  )
       ,new DiagnosticKey( "Ping",                		Long.class  )
       ,new DiagnosticKey( "Accel State",              String.class  )
       ,new DiagnosticKey( "Accel Event",              String.class  )
       ,new DiagnosticKey( "Accel Raw Freq",           Float.class   )
       ,new DiagnosticKey( "Accel Sample Freq",        Float.class   )
       ,new DiagnosticKey( "Accel Scenario",           String.class    )
       ,new DiagnosticKey( "Accel Speed",              Float.class   )

       ,new DiagnosticKey( "Fft Sample Freq",          Float.class   )
       ,new DiagnosticKey( "Fft RPM",                  Float.class   )
       ,new DiagnosticKey( "Fft Speed",                Float.class   )
       ,new DiagnosticKey( "Fft Scenario",             String.class    )
       
       ,new DiagnosticKey( "OBD Speed",                Float.class   )
       ,new DiagnosticKey( "OBD Id",                	  String.class   )
       ,new DiagnosticKey( "Telenatics State",         String.class   )
       ,new DiagnosticKey( "Beacons in view",          Integer.class   )
       ,new DiagnosticKey( "Beacon in use",            String.class   )
       ,new DiagnosticKey( "Beacon Range",             Float.class   )
       ,new DiagnosticKey( "Beacon RSSI",              Integer.class   )
       ,new DiagnosticKey( "bSafe Service",            String.class   )
       ,new DiagnosticKey( "bSafe Error",              String.class   )
       ,new DiagnosticKey( "cogoB Supply milliVolts",	Integer.class )
       ,new DiagnosticKey( "cogoB engine",	String.class )
       ,new DiagnosticKey( "cogoB vehicle",	String.class )
       ,new DiagnosticKey( "Activity",	String.class )
       ,new DiagnosticKey( "Activity State",	String.class )
       ,new DiagnosticKey( "Activity GPS State",	String.class )
       ,new DiagnosticKey( "Device Wakeup Count",	Integer.class )
       ,new DiagnosticKey( "Vibration Total",	Integer.class )
       ,new DiagnosticKey( "Vibration Wheel %",	Integer.class )
       ,new DiagnosticKey( "Vibration Engine %",	Integer.class )
       ,new DiagnosticKey( "Vibration 1Hz %",	Integer.class )
       ,new DiagnosticKey( "Vibration State",	String.class )
       ,new DiagnosticKey( "Rollover State",	String.class )
       ,new DiagnosticKey( "Android GO",	String.class )
    };

    /**
     * Locate key in values, null if it isn't defined.
     * 
     * @param key
     * @return DiagnosticKey: if key is defined, null otherwise.
     */
    private DiagnosticKey findKey(String key)
    {
        // This is a linear scan over the whole table. It only runs until a key's first successful
        // set, after which keys answers directly.
        for (int i = 0; i < values.length; i++) {
            DiagnosticKey x = values[i];
            // Matching is exact and case-sensitive, including spaces and symbols, so "Accel State"
            // and "accel state" are different keys.
            if (key.compareTo(x.name) == 0)
                return x;
        }
        return null;
    }
    
    /**
     * Assigns the RegistryListener sink to be used.
     * 
     * @param sink
     */
    public final void setSink(RegistryListener sink) {
        // The old sink is told it is being replaced before the new one takes over. The argument
        // must not be null, because onValueChanged is called on it right away.
        if (this.sink != null)
        	this.sink.onUnchanged();
        this.sink = sink;
        this.sink.onValueChanged();
    }
    
    /**
     * Notifies the current sink, if one is assigned.
     */
    public void stop()
    {
    	// Does nothing until a sink has been assigned.
    	if (this.sink != null)
        	this.sink.onNotify();
    }

    /**
     * Sets value for key to value, but only if the key has been defined.
     * 
     * @param key
     * @param value
     * @return boolean: true if the value changed, false if it already held value
     * @throws RuntimeException if the key is not defined
     * 
     * @throws RuntimeException if the types don't match
     */
    public final synchronized boolean setDouble(String key, double value) {
        // The Hashtable lookup finds keys that were already set. The first set of a key falls back
        // to a linear scan of values. A null key throws NullPointerException here, before the
        // unknown-key check.
        DiagnosticKey i = (DiagnosticKey)keys.get(key);
        if (i == null)
            i = findKey(key);
        if (i == null)
            throw new RuntimeException("AgsDiagnosticRegistry.put(String, double): unknown key: "+key);
        if (i.type == Double.class) {
        	// An equal value is not stored again and reports false. NaN never equals itself, so
        	// setting NaN reports a change every time.
        	if (i.value != null && ((Double) i.value).doubleValue() == value) {
        		return false;
        	}
            i.value = new Double(value);
            // Re-putting the same object is harmless; after the first successful set this only
            // keeps the entry in keys.
            keys.put(key, i);
            return true;
        }
        throw new RuntimeException("AgsDiagnosticRegistry.put(String, double): type mismatch expected type "+i.type.getName()+" for key: "+key);
    }

    /**
     * Sets value for key to value, but only if the key has been defined.
     * 
     * @param key
     * @param value
     * @return boolean: true if the value changed, false if it already held value
     * @throws RuntimeException if the key is not defined
     * 
     * @throws RuntimeException if the types don't match
     */
    public final synchronized boolean setFloat(String key, float value) {
        DiagnosticKey i = (DiagnosticKey)keys.get(key);
        if (i == null)
            i = findKey(key);
        if (i == null)
            throw new RuntimeException("AgsDiagnosticRegistry.put(String, float): unknown key: "+key);
        if (i.type == Float.class) {
        	if (i.value != null && ((Float) i.value).floatValue() == value) {
        		return false;
        	}
            i.value = new Float(value);
            keys.put(key, i);
            return true;
        }
        throw new RuntimeException("AgsDiagnosticRegistry.put(String, float): type mismatch expected type "+i.type.getName()+" for key: "+key);
    }
    
    /**
     * Sets value for key to value, but only if the key has been defined.
     * 
     * @param key
     * @param value
     * @return boolean: true if the value changed, false if it already held value
     * @throws RuntimeException if the key is not defined
     * 
     * @throws RuntimeException if the types don't match
     */
    public final synchronized boolean setInt(String key, int value) {
        DiagnosticKey i = (DiagnosticKey)keys.get(key);
        if (i == null)
            i = findKey(key);
        if (i == null)
            throw new RuntimeException("AgsDiagnosticRegistry.put(String, int): unknown key: "+key);
        
        if (i.type == Integer.class) {
        	if (i.value != null && ((Integer) i.value).intValue() == value) {
        		return false;
        	}
            i.value = new Integer(value);
            keys.put(key, i);
            return true;
        }
        throw new RuntimeException("AgsDiagnosticRegistry.put(String, int): type mismatch expected type "+i.type.getName()+" for key: "+key);
    }
    
    /**
     * Sets value for key to value, but only if the key has been defined.
     * 
     * @param key
     * @param value
     * @return boolean: true if the value changed, false if it already held value
     * @throws RuntimeException if the key is not defined
     * 
     * @throws RuntimeException if the types don't match
     */
    public final synchronized boolean setLong(String key, long value) {
        DiagnosticKey i = (DiagnosticKey)keys.get(key);
        if (i == null)
            i = findKey(key);
        if (i == null)
            throw new RuntimeException("AgsDiagnosticRegistry.put(String, long): unknown key: "+key);
        
        if (i.type == Long.class) {
        	if (i.value != null && ((Long) i.value).longValue() == value) {
        		return false;
        	}
            i.value = new Long(value);
            keys.put(key, i);
            return true;
        }
        throw new RuntimeException("AgsDiagnosticRegistry.put(String, long): type mismatch expected type "+i.type.getName()+" for key: "+key);
    }
    
    /**
     * Sets value for key to value, but only if the key has been defined.
     * 
     * @param key
     * @param value
     * @return boolean: true if the value changed, false if it already held value
     * @throws RuntimeException if the key is not defined
     * 
     * @throws RuntimeException if the types don't match
     */
    public final synchronized boolean setString(String key, String value) {
        DiagnosticKey i = (DiagnosticKey)keys.get(key);
        if (i == null)
            i = findKey(key);
        if (i == null)
            throw new RuntimeException("AgsDiagnosticRegistry.put(String, String): unknown key: "+key);
        if (i.type == String.class) {
        	// If the stored value is null, the call always stores and reports true, even when
        	// value is null as well.
        	if (i.value != null && i.value.equals(value)) {
        		return false;
        	}
            i.value = value;
            keys.put(key, i);
            return true;
        }
        throw new RuntimeException("AgsDiagnosticRegistry.put(String, String): type mismatch expected type "+i.type.getName()+" for key: "+key);
    }

    /**
     * Sets value for key to value, but only if the key has been defined.
     * 
     * @param key String
     * @param value boolean
     * @return boolean: true if the value changed, false if it already held value
     * @throws RuntimeException if the key is not defined
     * 
     * @throws RuntimeException if the types don't match
     */
    public final synchronized boolean setBoolean(String key, boolean value) {
        DiagnosticKey i = (DiagnosticKey)keys.get(key);
        if (i == null)
            i = findKey(key);
        if (i == null)
            throw new RuntimeException("AgsDiagnosticRegistry.put(String, boolean): unknown key: "+key);
        if (i.type == Boolean.class) {
        	if (i.value != null && ((Boolean) i.value).booleanValue() == value) {
        		return false;
        	}
            i.value = new Boolean(value);
            keys.put(key, i);
            return true;
        }
        throw new RuntimeException("AgsDiagnosticRegistry.put(String, boolean): type mismatch expected type "+i.type.getName()+" for key: "+key);
    }
    
    /**
     * Provide a dump of the current registry structure. The result is an list of Strings that represent
     * the current state of the registry.  The list is sorted by name to make it easier to view.
     * 
     * Each entry has the form "name: value", with "(null)" for a key without a value.
     *  
     * @return  A list of of the current diagnostic values.
     */
    public final synchronized String[] dumpSorted() {
        int max = keys.size();
        // Create a vector of key names so they can be sorted.
        
        Vector sorted = new Vector(max);
        // Only names present in keys are collected. Before any set this is empty, so max is 0 and
        // the method returns an empty array.
        for (Enumeration keysEnum = keys.keys(); keysEnum.hasMoreElements(); )
            sorted.addElement((String)keysEnum.nextElement());
        
        // This is a bubble sort. It stops early once a whole pass makes no swap, and count caps it
        // at max + 1 passes. For example, ["b","c","a"] becomes ["b","a","c"] after pass one and
        // ["a","b","c"] after pass two. Pass three swaps nothing, so the loop ends.
        boolean flipped = true;
        for (int count = max; flipped && count >= 0; --count) {
            flipped = false;
            for (int i = 0; i < max-1; ) {
                String a = (String)sorted.elementAt(i);
                int j = i + 1;
                String b = (String)sorted.elementAt(j);
                // Ordering is String.compareTo, which compares character values. Upper-case names
                // therefore sort before lower-case ones, so "Telenatics State" comes before "bSafe
                // Error".
                if (a.compareTo(b) > 0) {
                    sorted.setElementAt(a, j);
                    sorted.setElementAt(b, i);
                    flipped = true;
                }
                // Advancing by one compares every adjacent pair. The largest remaining name drifts
                // to the end on each pass.
                i = j;
            }
        }
        
        // Walk the sorted list to create the result.
        String [] result = new String[max];
        for (int i = 0; i < max; i++) {
            String key = (String)sorted.elementAt(i);
            DiagnosticKey value = (DiagnosticKey)keys.get(key);
            // A null value can only come from setString(key, null); it prints as "(null)".
            String val =  value.value != null ? value.value.toString() : "(null)";
            {
                // Each line is "name: value", for example "HTTPNumFails: 3".
                result[i] = key + ": " + val;
            }
        }
        return result;
    }
}
