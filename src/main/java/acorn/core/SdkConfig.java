/*
 * Chooses default settings by OS version, writes some of them straight into the Registry, then
 * registers every persisted setting and initializes the remaining defaults. The static block is
 * the only place the public fields get values; registerSettings then reads those fields, so the
 * switch must finish before it runs. Cases 1 and 2 put and persist MDBE, MDIE, MSLE and DL in the
 * Registry, and case 1 also writes PM. The default case touches only the fields.
 */
package acorn.core;

import platform.OsVersionHelper;
import app.registry.PersistedValue;
import app.registry.Registry;

/**
 * Default configuration values, selected by the running OS.
 */
public abstract class SdkConfig {
	static {
		// Only versions 1 and 2 have their own branches; any other value, including unknown ones,
		// falls to the default branch.
		switch (OsVersionHelper.getVersion()) {
		case 1:
			mdbeEnabled = true;
			mdieEnabled = true;
			mslEnabled = true;
			pmSettings = "{\"i\":10,\"e\":true}";
			Registry.getInstance().putBoolean("MDBE", true);
			Registry.getInstance().persist("MDBE");
			Registry.getInstance().putBoolean("MDIE", true);
			Registry.getInstance().persist("MDIE");
			Registry.getInstance().putBoolean("MSLE", true);
			Registry.getInstance().persist("MSLE");
			Registry.getInstance().putString("PM", "{\"i\":10,\"e\":true}");
			Registry.getInstance().persist("PM");
			dlSettings = "[{\"nam\":\"all\",\"lvl\":0x1f,\"dst\":\"file\"}]";
			Registry.getInstance().putString("DL", "[{\"nam\":\"all\",\"lvl\":0x1f,\"dst\":\"file\"}]");
			Registry.getInstance().persist("DL");
			oapliValue = "7F:00:60";
			break;
		case 2:
			mdbeEnabled = true;
			mdieEnabled = true;
			mslEnabled = true;
			// DL depends on two inputs here: version 2 on a legacy OS gets the 0x1f level string,
			// and otherwise the 0x1c string.
			if (OsVersionHelper.isLegacyOs()) {
				dlSettings = "[{\"nam\":\"all\",\"lvl\":0x1f,\"dst\":\"file\"}]";
			} else {
				dlSettings = "[{\"nam\":\"all\",\"lvl\":0x1c,\"dst\":\"file\"}]";
			}
			Registry.getInstance().putBoolean("MDBE", true);
			Registry.getInstance().persist("MDBE");
			Registry.getInstance().putBoolean("MDIE", true);
			Registry.getInstance().persist("MDIE");
			Registry.getInstance().putBoolean("MSLE", true);
			Registry.getInstance().persist("MSLE");
			// Reading the field here instead of a literal means the Registry receives whichever
			// string the legacy check above chose.
			Registry.getInstance().putString("DL", SdkConfig.dlSettings);
			Registry.getInstance().persist("DL");
			pmSettings = "{\"i\":60,\"e\":false}";
			oapliValue = "7F:00:00";
			break;
		// No Registry writes happen in this branch, so these values reach the Registry only
		// through registerSettings.
		default:
			mslEnabled = false;
			if (OsVersionHelper.isLegacyOs()) {
				mdbeEnabled = true;
				mdieEnabled = true;
				dlSettings = "[{\"nam\":\"all\",\"lvl\":0x1f,\"dst\":\"file\"}]";
			} else {
				mdbeEnabled = false;
				mdieEnabled = false;
				dlSettings = "[{\"nam\":\"all\",\"lvl\":0x18,\"dst\":\"file\"}]";
			}
			pmSettings = "{\"i\":60,\"e\":false}";
			oapliValue = "7F:00:00";
			break;
		}

		// This call must stay after the switch, because each PersistedValue below is built from
		// the field values set above.
		SdkConfig.registerSettings();
		DefaultConfigs.initDefaults();
	}
	
	/**
	 * These declarations have no initializers, so the values assigned in the static block above
	 * survive; adding an initializer such as "= false" here would run after the block and
	 * overwrite them.
	 */
	public static boolean mdbeEnabled;
	public static boolean mdieEnabled;
	public static boolean mslEnabled;
	public static String dlSettings;
	public static String pmSettings;
	public static String oapliValue;
	
	/**
	 * Public and callable again; each call reads the current field values rather than the values
	 * the static block first set.
	 */
	public static void registerSettings() {
		// @formatter:off
		new PersistedValue("MGPS",   false,   true);
		new PersistedValue("MDBE",   mdbeEnabled,   true);
		new PersistedValue("MDTME",  false,   true);
		new PersistedValue("MDIE",   mdieEnabled,   true);
		new PersistedValue("MSLE",   mslEnabled,   true);
		new PersistedValue("PM",     pmSettings, true);
		new PersistedValue("DL",     dlSettings, true);
		new PersistedValue("TSIPAA", "",          true);
		new PersistedValue("TMML",   32768,       true);
		new PersistedValue("TMFTL",  0x500000,    true);
		new PersistedValue("AMNQHT", 3600,        true);
		new PersistedValue("AMLNQ",  10240,       true);
		new PersistedValue("OAPLI",   oapliValue,      true);
		new PersistedValue("OAPLC",  false,       true);
		new PersistedValue("OPOI",   43200,       true);
		new PersistedValue("CMESP",  600,         true);
		new PersistedValue("OGHAMXT",   (float)200.0, true);
		new PersistedValue("OGSST",     (float)0.0,   true);
		new PersistedValue("OFUFG",  false,       true);
		new PersistedValue("OFAS",   7,           true);
		new PersistedValue("OFDOT",  2,           true);
		new PersistedValue("OFDAC",  false,       true);
		new PersistedValue("MCME",   false,       true);
		new PersistedValue("MTME",   true,        true);
		new PersistedValue("MLME",   false,       true);
		new PersistedValue("MUNE",   false,       true);
		new PersistedValue("CBMAC", "",           true);
		new PersistedValue("MZGT",   0,           true);
		new PersistedValue("MEBD",   false,       true);
		new PersistedValue("MERM",   false,       true);
		new PersistedValue("OMBAO",  false,       true);
		new PersistedValue("OMCBA",  false,       true);
		// @formatter:on
		
		// Depricated Values
		Registry.getInstance().remove("OMTE");
		// These removals run after the registrations above, and none of the removed keys is among
		// the registered names, so they don't undo any of them.
		Registry.getInstance().remove("MTM");
		Registry.getInstance().remove("OHBI");
		Registry.getInstance().remove("MTPTE");
		Registry.getInstance().remove("GPSPDE");
		Registry.getInstance().remove("GPSPDEPORT");
		Registry.getInstance().remove("MCTME");
		Registry.getInstance().remove("TDTR");
		Registry.getInstance().remove("BuildNumber");
		Registry.getInstance().remove("MINSIGLVL");
		Registry.getInstance().remove("OEMSL");
		Registry.getInstance().remove("TSIPAS");
		Registry.getInstance().remove("OMEE");
		Registry.getInstance().remove("ADID");
		Registry.getInstance().remove("BAI");
		Registry.getInstance().remove("SLEEPMODE");
		Registry.getInstance().remove("EMERGENCYCALLTIME");
		Registry.getInstance().remove("HAccMaxThreshold");
	}
}
