/*
 * Builds the settings screen from the SWITCHES list: each listed switch is looked up, given its
 * registry value and routed through onToggle. Three parent keys gate a child switch's enabled
 * state: MCME gates PWLE, MDNDE gates PDMV and PDARE gates PDARLE. These gates are set once at
 * creation and again whenever a parent is turned off. The permission manager is either borrowed
 * from the main activity or made here and released in onDestroy. Static package-level accessors
 * expose the switch map, handler and preferences to classes that hold only the fragment.
 */
package com.drarotec.policy.screen;

import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import java.util.HashMap;
import java.util.Map;

import app.http2.ProvisioningConfig;
import app.registry.PersistedValue;

import com.drarotec.policy.R;
import com.drarotec.policy.permissions.PermissionManager;
import com.drarotec.policy.permissions.PermissionManager.PermissionType;

/**
 * The settings page. Each switch stands for a registry key of the policy: turning one on first
 * asks for the permission it needs, and its toggle listener writes the key with the outcome;
 * turning one off writes the key at once. The keys are written at user priority, so the engine's
 * registry listeners hear the change. Registry changes from other sources come back through
 * PreferenceSyncReceiver. The filter pages are pushed onto the hosting ContainerFragment and hand
 * their lists back through onValueChanged.
 */
public class PreferenceFragment extends PreferenceFragmentCompat implements OnValueChangedListener {

    /**
     * Every key must name a SwitchPreferenceCompat in R.xml.preferences, or findPreference returns
     * null and setChecked throws. onToggle has a case for each of these thirteen keys.
     */
    private static final String[] SWITCHES = {"MARE", "MCME", "MDNDE", "MDTME", "MIBO", "MLME", "MPCAU",
            "PANWD", "PDARLE", "PDFE", "PDMV", "PWLE", "PDARE"};

    /**
     * Main-looper handler, handed out through getHandler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds only the SWITCHES entries, so the gate methods and getSwitch can look up only those
     * keys.
     */
    private final Map<String, Preference> preferenceMap = new HashMap<>();
    private SharedPreferences preferences;
    private PermissionManager permissionManager;
    private boolean ownManager;
    private PreferenceSyncReceiver syncReceiver;

    public static PreferenceFragment newInstance() {
        PreferenceFragment fragment = new PreferenceFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The file is named before inflating, so the inflated preferences use that file.
        getPreferenceManager().setSharedPreferencesName("Acorn");
        setPreferencesFromResource(R.xml.preferences, rootKey);
        preferences = getPreferenceManager().getSharedPreferences();
        // The main screen's manager hears the answers to the requests that its activity makes.
        ownManager = !(getActivity() instanceof CogMainActivity) || ((CogMainActivity) getActivity()).getPermissionsManager() == null;
        // A manager made here is flagged by ownManager and released in onDestroy; a borrowed one
        // is left to its activity.
        permissionManager = ownManager ? new PermissionManager(getActivity()) : ((CogMainActivity) getActivity()).getPermissionsManager();
        for (String key : SWITCHES) {
            SwitchPreferenceCompat preference = findPreference(key);
            // Each switch starts from the registry value, which defaults to false, and not from
            // the preference file.
            preference.setChecked(new PersistedValue(key, false).getBoolean());
            // The listener's return value decides whether the switch takes the new state.
            preference.setOnPreferenceChangeListener((changed, value) -> onToggle(changed.getKey(), (Boolean) value));
            preferenceMap.put(key, preference);
        }
        // Applies the three gates once, so each child switch is enabled exactly when its parent
        // key is stored on.
        onMcmeChanged(this, new PersistedValue("MCME", false).getBoolean());
        onMdndeChanged(this, new PersistedValue("MDNDE", false).getBoolean());
        onAutoSmsReplyChanged(this, new PersistedValue("PDARE", false).getBoolean());
        findPreference("AcornCallFilter").setOnPreferenceClickListener(p -> showContacts("AcornCallFilter"));
        findPreference("AcornDialFilter").setOnPreferenceClickListener(p -> showContacts("AcornDialFilter"));
        findPreference("AcornPackageFilter").setOnPreferenceClickListener(p -> {
            AppFilterFragment page = AppFilterFragment.newInstance(this);
            // The page parses the stored package list, with "[]" given as the default when the key
            // is unset.
            page.parseFilters(getContext(), new PersistedValue("AcornPackageFilter", "[]").getString());
            return show(page);
        });
        // The address is built from the stored provisioning host, falling back to
        // ProvisioningConfig's host, with a /privacy path.
        findPreference("privacyPolicy").setOnPreferenceClickListener(p -> show(PrivacyPolicyFragment.newInstance(
                "https://" + new PersistedValue("transportProvisioningHost", ProvisioningConfig.provisioningHost).getString() + "/privacy")));
        syncReceiver = new PreferenceSyncReceiver(this);
        // Registered here and unregistered in onDestroy, so registry changes reach the switches
        // for as long as the fragment lives.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(syncReceiver,
                new IntentFilter("com.cogosense.registry.userdefaultchanged"));
    }

    @Override
    public void onDestroy() {
        // The null check covers a destroy that comes before onCreatePreferences has run.
        if (syncReceiver != null) {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(syncReceiver);
        }
        if (ownManager) {
            // Only a manager this fragment created is released.
            permissionManager.release();
        }
        super.onDestroy();
    }

    /** Turning on asks for the switch's permission first; turning off needs none. */
    private boolean onToggle(String key, boolean on) {
        // Turning off writes false without any request and closes the matching gate at once.
        // Returning true lets the switch show off.
        if (!on) {
            setPolicyState(this, key, false);
            if (key.equals("MCME")) {
                onMcmeChanged(this, false);
            } else if (key.equals("MDNDE")) {
                onMdndeChanged(this, false);
            } else if (key.equals("PDARE")) {
                onAutoSmsReplyChanged(this, false);
            }
            return true;
        }
        // Each key is paired with the permission it needs and the listener that receives the
        // outcome; the MARE, PWLE and PDARE listeners are also given the manager.
        switch (key) {
            case "MARE":
                permissionManager.requestPermission(PermissionType.LocationFine, new VehicleMovementToggleListener(this, permissionManager));
                break;
            case "MCME":
                permissionManager.requestPermission(PermissionType.Phone, new McmeToggleListener(this));
                break;
            case "MDNDE":
                permissionManager.requestPermission(PermissionType.Notifications, new MdndeToggleListener(this));
                break;
            case "MDTME":
                permissionManager.requestPermission(PermissionType.LocationFine, new MdtmeToggleListener(this));
                break;
            case "MIBO":
                permissionManager.requestPermission(PermissionType.Phone, new MiboToggleListener(this));
                break;
            case "MLME":
                permissionManager.requestPermission(PermissionType.LocationFine, new MlmeToggleListener(this));
                break;
            case "MPCAU":
                permissionManager.requestPermission(PermissionType.Phone, new MpcauToggleListener(this));
                break;
            case "PANWD":
                permissionManager.requestPermission(PermissionType.Notifications, new PanwdToggleListener(this));
                break;
            case "PDARLE":
                permissionManager.requestPermission(PermissionType.LocationFine, new PdarleToggleListener(this));
                break;
            case "PDFE":
                permissionManager.requestPermission(PermissionType.Contacts, new PdfeEnabledListener(this));
                break;
            case "PDMV":
                permissionManager.requestPermission(PermissionType.Notifications, new PdmvToggleListener(this));
                break;
            case "PWLE":
                permissionManager.requestPermission(PermissionType.Phone, new WhitelistToggleListener(this, permissionManager));
                break;
            case "PDARE":
                permissionManager.requestPermission(PermissionType.Phone, new AutoSmsReplyToggleListener(this, permissionManager));
                break;
        }
        // The switch shows the stored key: a request still pending leaves it off until its grant
        // writes the key, which PreferenceSyncReceiver shows.
        return new PersistedValue(key, false).getBoolean();
    }

    private boolean showContacts(String key) {
        // The page receives the key along with its stored list, "[]" when unset.
        ContactFilterFragment page = ContactFilterFragment.newInstance(this, 1);
        page.setContacts(new PersistedValue(key, "[]").getString(), key);
        return show(page);
    }

    private boolean show(Fragment page) {
        // Pages open only inside a ContainerFragment; anywhere else the click is still reported as
        // handled and nothing opens.
        if (getParentFragment() instanceof ContainerFragment) {
            ((ContainerFragment) getParentFragment()).showFragment(page);
        }
        return true;
    }

    /** A filter page's list, stored under the registry key it was opened for. */
    @Override
    public void onValueChanged(String valueId, String value) {
        // The page's value replaces the whole stored list under that key and is saved at once.
        new PersistedValue(valueId, "[]").setValue(value).save();
    }

    static void setPolicyState(PreferenceFragment fragment, String key, boolean state) {
        // Writes the boolean at priority 2 and saves it at once; the switch on screen is not
        // changed here.
        new PersistedValue(key, false).setBoolean(state, 2).save();
    }

    /** Call management gates the call whitelist. */
    static void onMcmeChanged(PreferenceFragment fragment, boolean enabled) {
        // PWLE is in SWITCHES, so the lookup finds it; the same holds for PDMV and PDARLE below.
        fragment.preferenceMap.get("PWLE").setEnabled(enabled);
    }

    /** Do-not-disturb gates muting the volume while driving. */
    static void onMdndeChanged(PreferenceFragment fragment, boolean enabled) {
        fragment.preferenceMap.get("PDMV").setEnabled(enabled);
    }

    /** The auto reply gates sending the location with it. */
    static void onAutoSmsReplyChanged(PreferenceFragment fragment, boolean enabled) {
        fragment.preferenceMap.get("PDARLE").setEnabled(enabled);
    }

    /**
     * This and the accessors below let classes in this package reach the fragment's private state
     * through a fragment reference.
     */
    static Map<String, Preference> getPreferenceMap(PreferenceFragment fragment) {
        return fragment.preferenceMap;
    }

    static Handler getHandler(PreferenceFragment fragment) {
        return fragment.handler;
    }

    static SharedPreferences getPreferences(PreferenceFragment fragment) {
        return fragment.preferences;
    }

    private static SwitchPreferenceCompat getSwitch(PreferenceFragment fragment, String key) {
        // The cast holds because the map contains only the SwitchPreferenceCompat entries found
        // for SWITCHES.
        return (SwitchPreferenceCompat) fragment.preferenceMap.get(key);
    }

    static SwitchPreferenceCompat getVehicleMovementPreference(PreferenceFragment fragment) {
        return getSwitch(fragment, "MARE");
    }

    static SwitchPreferenceCompat getMcmePreference(PreferenceFragment fragment) {
        return getSwitch(fragment, "MCME");
    }

    static SwitchPreferenceCompat getMdndePreference(PreferenceFragment fragment) {
        return getSwitch(fragment, "MDNDE");
    }

    static SwitchPreferenceCompat getMdtmePreference(PreferenceFragment fragment) {
        return getSwitch(fragment, "MDTME");
    }

    static SwitchPreferenceCompat getMiboPreference(PreferenceFragment fragment) {
        return getSwitch(fragment, "MIBO");
    }

    static SwitchPreferenceCompat getMlmePreference(PreferenceFragment fragment) {
        return getSwitch(fragment, "MLME");
    }

    static SwitchPreferenceCompat getMpcauPreference(PreferenceFragment fragment) {
        return getSwitch(fragment, "MPCAU");
    }

    static SwitchPreferenceCompat getPanwdPreference(PreferenceFragment fragment) {
        return getSwitch(fragment, "PANWD");
    }

    static SwitchPreferenceCompat getPdarlePreference(PreferenceFragment fragment) {
        return getSwitch(fragment, "PDARLE");
    }

    static SwitchPreferenceCompat getPdmvPreference(PreferenceFragment fragment) {
        return getSwitch(fragment, "PDMV");
    }

    static SwitchPreferenceCompat getAutoSmsReplyPreference(PreferenceFragment fragment) {
        return getSwitch(fragment, "PDARE");
    }
}
