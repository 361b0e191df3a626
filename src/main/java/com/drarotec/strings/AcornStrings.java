/*
 * Provides the base table of user-facing texts through Java's ListResourceBundle, which calls
 * getContents and builds a key-to-value map from the rows. Each row is a two-element pair, and the
 * key is its first string, the English text itself, not the local variable's name. So a caller
 * asks getString("Ok") and gets "Ok" back. The locals only label the rows and play no part in
 * lookup.
 */
package com.drarotec.strings;

import java.util.ListResourceBundle;

public class AcornStrings extends ListResourceBundle {
	@Override
	protected Object[][] getContents() {
		// In every row except beacon_problem1 the key and value match, so a lookup returns exactly
		// the text it was given.
		Object[] boolean_yes      = {"Yes","Yes"};
		Object[] boolean_no       = {"No","No"};
		Object[] beacon_pair1      = {"Pair to cogoBeacon?","Pair to cogoBeacon?"};
		Object[] beacon_pair2      = {"An unknown cogoBeacon has been detected. Do you want to pair with it?","An unknown cogoBeacon has been detected. Do you want to pair with it?"};
		Object[] beacon_problem_title      = {"cogoBeacon Pairing Problem","cogoBeacon Pairing Problem"};
		// Here the key and value differ: looking up the first instruction text returns the second
		// wording, which names other settings steps. Callers get that second text.
		Object[] beacon_problem1      = {"The bonding information is corrupt, start the \"Settings App\", select \"Bluetooth\", click on the (i) next to the Connected cogoBeacon, and then click on \"Forget This Device\". The beacon will automatically repair","The bonding information may be corrupt, if the problem persists start the \"Settings App\", select \"Connections\", then \"Bluetooth\", click on the settings icon next to the Connected cogoBeacon, and then click on \"Unpair\". The beacon will automatically repair"};
		Object[] ok      = {"Ok","Ok"};
		Object[] cancel  = {"Cancel","Cancel"};
		Object[] beacon_upgrade_title  = {"Upgrade cogoBeacon Software?","Upgrade cogoBeacon Software?"};
		Object[] beacon_upgrade_message  = {"There is updated software available for the connected cogoBeacon","There is updated software available for the connected cogoBeacon"};
		Object[] bluetooth_title  = {"Turn On Bluetooth to Connect","Turn On Bluetooth to Connect"};
		Object[] bluetooth_message  = {"Bluetooth is currently turned off and is required to connect to a cogoBeacon. Turn it on from the \"Control Center\" or from the \"Bluetooth Settings App\"","Bluetooth is currently turned off and is required to connect to a cogoBeacon. Turn it on from the \"Control Center\" or from the \"Bluetooth Settings App\""};
		Object[] beacon_still_needs_repairing_title  = {"The cogoBeacon Still Needs Repairing","The cogoBeacon Still Needs Repairing"};
		Object[] beacon_still_needs_repairing_message  = {"The cogoBeacon will be unusable until the old keys are removed. Turn Bluetooth off and on to restart the process to remove them","The cogoBeacon will be unusable until the old keys are removed. Turn Bluetooth off and on to restart the process to remove them"};
		Object[] beacon_problem_title2  = {"The cogoBeacon Has a Problem","The cogoBeacon Has a Problem"};
		Object[] beacon_problem_message2 = {"It appears your device settings have been wiped, or it has been restored from an old backup. The cogoBeacon encryption keys no longer work with this device. Do you want to remove the encryption keys from the cogoBeacon and retry \"Pairing\" it?","It appears your device settings have been wiped, or it has been restored from an old backup. The cogoBeacon encryption keys no longer work with this device. Do you want to remove the encryption keys from the cogoBeacon and retry \"Pairing\" it?"};
		Object[] anet_gps_warn_title = {"Warning Enable GPS Activation","Warning Enable GPS Activation"};
		Object[] anet_gps_warn_message = {"The v1 beacon you have connected to requires that GPS activation is enabled in the settings to function correctly","The v1 beacon you have connected to requires that GPS activation is enabled in the settings to function correctly"};
		Object[] anet_cannot_upgrade_title = {"Unable to Upgrade cogoB Software","Unable to Upgrade cogoB Software"};
		Object[] anet_cannot_upgrade_message = {"A firmware image for the hardware could not be found. Please contact us at \"support@helpdesk.example\"","A firmware image for the hardware could not be found. Please contact us at \"support@helpdesk.example\""};
		Object[] anet_incomplete_title = {"The cogoB Needs Some Software","The cogoB Needs Some Software"};
		Object[] anet_what_type = {"What type of cogoB do you have?","What type of cogoB do you have?"};
		Object[] anet_type_obd = {"OBD","OBD"};
		Object[] anet_type_pebble = {"Pebble","Pebble"};

		// Row order does not affect lookup, because the bundle puts the rows into a map. A
		// repeated key would replace the earlier value, and a null key or value throws
		// NullPointerException when the map is built. The 24 keys here are all distinct.
		Object[][] result = new Object[][] {
				boolean_yes,
				boolean_no,
				beacon_pair1,
				beacon_pair2,
				beacon_problem_title,
				beacon_problem1,
				ok,
				cancel,
				beacon_upgrade_title,
				beacon_upgrade_message,
				bluetooth_title,
				bluetooth_message,
				beacon_still_needs_repairing_title,
				beacon_still_needs_repairing_message,
				beacon_problem_title2,
				beacon_problem_message2,
				anet_gps_warn_title,
				anet_gps_warn_message,
				anet_cannot_upgrade_title,
				anet_cannot_upgrade_message,
				anet_incomplete_title,
				anet_what_type,
				anet_type_obd,
				anet_type_pebble
		};
		// A fresh array is built on each call; the bundle normally calls this once and keeps the
		// map it derived.
		return result;
	}
}
