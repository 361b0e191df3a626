package acorn.core;

import java.util.Vector;

/**
 * The <code>Version</code> class is responsible for encapsulating version information.
 * A <code>Version</code> is specified according to the major.minor.patch specification defacto standard.
 * An optional build number is supported if used in a 4th position.</p>
 * Note that all compoonents of the version should be base 10 numbers for correct operation.</b>
 */
public class Version {
	
	/**
	 * The un-parsed version string.
	 */
	private String rawVersion;
	
	/**
	 * The fully formatted version string (excluding the build component).  
	 */
	private String versionString = "0.0.0";
	
	/**
	 * The integer major component of the version string.
	 */
	private int major = 0;
	
	/**
	 * The integer minor component of the version string.
	 */
	private int minor = 0;
	
	/**
	 * The integer patch component of the version string.
	 */
	private int patch = 0;
	
	/**
	 * The integer build segment, taken from the last component of the version string.
	 */
	private int build = 0;
	
	/**
	 * Returns the build number.
	 */
	public final int getBuild() { return build; }
	
	/** 
	 * Returns the version string, excluding the build component.
	 */
	public final String getVersionString() { return versionString; }
	
	/**
	 * Initializes the version objet from the given string.
	 * @param version is the version string.
	 */
	public Version(String version) { parseVersion(version); }
	
	/**
	 * Parse the major.minor.patch.build version and populate the internal variables. 
	 * @param version is the version string.
	 */
	public void parseVersion(String version) {
		// Parsing happens only once. rawVersion is recorded before the string is checked, so later
		// calls are ignored even when this one was rejected.
		if (rawVersion == null || SessionUtils.isNullOrEmpty(rawVersion)) {
			rawVersion = version;
			int i;
			Vector pieces = new Vector(4);
			try {
				while ((i = version.lastIndexOf('.')) != -1) {
					pieces.addElement(Integer.valueOf(version.substring(i + 1)));
					version = version.substring(0, i);
				}
				pieces.addElement(Integer.valueOf(version));
			}
			catch (NumberFormatException e) { return; }
			catch (IndexOutOfBoundsException e) { return; }
			// An empty or non-numeric component, or a count other than 3 or 4, leaves the numbers
			// and versionString unchanged.
			if (pieces.size() < 3 || pieces.size() > 4) return;
			int off = pieces.size() - 3;
			if (pieces.size() == 4) build = ((Integer) pieces.elementAt(0)).intValue();
			patch = ((Integer) pieces.elementAt(off)).intValue();
			minor = ((Integer) pieces.elementAt(off + 1)).intValue();
			major = ((Integer) pieces.elementAt(off + 2)).intValue();
			versionString = major + "." + minor + "." + patch;
		}
	}
}
