/*
 * Broadcast receiver that copies a changed stored setting into the matching preference on
 * PreferenceFragment. The intent names the setting and its source, and the name is looked up in
 * the fragment's preference map, so unknown names are ignored. Every UI change is posted to the
 * fragment's handler. The enabled state follows the source, and unless only the source changed,
 * the shown value is read again from the fragment's preferences according to the preference type.
 */
package com.drarotec.policy.screen;

import android.content.Context;
import android.content.Intent;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

class PreferenceSyncReceiver extends MAMBroadcastReceiver {

    final PreferenceFragment fragment;

    PreferenceSyncReceiver(final PreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override public void onMAMReceive(final Context context, final Intent intent) {
        final String name = intent.getStringExtra("com.cogosense.registry.userdefaultchanged.nameKey");
        // A missing source extra defaults to 1, which counts as a registry update and so enables
        // the preference.
        final int source = intent.getIntExtra("com.cogosense.registry.userdefaultchanged.sourceKey", 1);
        final boolean sourceChangeOnly = intent.getBooleanExtra("com.cogosense.registry.userdefaultchanged.sourceChangeOnlyKey", false);
        final Preference preference = PreferenceFragment.getPreferenceMap(fragment).get(name);
        if (preference != null) {
            // sources above 2 leave the preference disabled
            final boolean registryUpdate = source <= 2;
            if (registryUpdate) {
                // All posts go to one handler and run in the order posted: setEnabled(true), then the
                // value refresh, then setEnabled(false).
                PreferenceFragment.getHandler(fragment).post(() -> preference.setEnabled(true));
            }
            // When only the source changed, the value is not refreshed and just the setEnabled call is
            // posted.
            if (!sourceChangeOnly) {
                PreferenceFragment.getHandler(fragment).post(() -> {
                    // A switch reads a boolean and an edit-text preference reads a string, each
                    // with a default when the key is absent. Any other preference type shows the
                    // stored string as its summary.
                    if (preference instanceof SwitchPreferenceCompat) {
                        ((SwitchPreferenceCompat) preference).setChecked(PreferenceFragment.getPreferences(fragment).getBoolean(name, false));
                    } else if (preference instanceof EditTextPreference) {
                        ((EditTextPreference) preference).setText(PreferenceFragment.getPreferences(fragment).getString(name, ""));
                    } else {
                        preference.setSummary(PreferenceFragment.getPreferences(fragment).getString(name, ""));
                    }
                });
            }
            if (!registryUpdate) {
                PreferenceFragment.getHandler(fragment).post(() -> preference.setEnabled(false));
            }
        }
    }
}
