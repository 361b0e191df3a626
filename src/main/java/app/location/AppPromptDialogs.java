/*
 * Shows, one at a time, a dialog for each configured prompt whose package is installed and not yet
 * acknowledged. showPrompts walks the prompts array and skips a prompt when its package lookup
 * fails or its registry key already exists. It then shows the first remaining prompt. Pressing the
 * positive button records that prompt's key and calls showPrompts again, which moves on to the
 * next prompt. The shown dialog is kept in a shared static field so dismissDialog can cancel it
 * from elsewhere.
 */
package app.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.WindowManager;

import com.drarotec.policy.application.CogApplication;
import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;

import packages.PackageHelper;
import app.registry.Registry;

public abstract class AppPromptDialogs {
    /**
     * Last dialog shown; the cancel listener sets it back to null, while the positive button
     * leaves it set.
     */
    private static AlertDialog currentDialog;

    private static class PromptInfo {
        // Popup texts
        String title;
        String packageName;
        String message;

        /**
         * Resolves the three string resources once, when the static prompts array is initialised,
         * so the application object must be reachable at that point.
         */
        PromptInfo(int titleResource, int promptPackageNameResource, int messageResource) {
            this.title =
                    CogApplication.getApplication().getResources().getString(titleResource);
            this.packageName =
                    CogApplication.getApplication()
                            .getResources()
                            .getString(promptPackageNameResource);
            this.message =
                    CogApplication.getApplication().getResources().getString(messageResource);
        }
    }

    // Add an entry here for each popup notice
    private static final PromptInfo[] prompts = {
            new PromptInfo(2131886405,
                    2131886406,
                    2131886404)
    };

    public static void showPrompts(Activity activityContext) {
        PackageManager manager =
                activityContext.getApplicationContext().getPackageManager();

        for (PromptInfo prompt : prompts) {
            try {
                // Throws NameNotFoundException when the package is absent, which lands in the
                // catch and skips this prompt.
                PackageInfo installedPackage =
                        PackageHelper.getPackageInfo(
                                manager, prompt.packageName, 0);

                // has user already responded to this prompt?
                String persistenceKey = prompt.title + "InteractionShown";

                // Only the key's presence is checked, so any stored value counts as answered.
                if (Registry.getInstance().contains(persistenceKey)) {
                    // already seen, check next prompt
                    continue;
                }

                AlertDialog dialog =
                        new MAMAlertDialogBuilder(activityContext)
                                .setTitle(prompt.title)
                                .setMessage(prompt.message)
                                .setIcon(installedPackage.applicationInfo.loadIcon(manager))
                                .setPositiveButton(
                                        2131886093,
                                        (anyDialog, anyKeyCode) -> {
                                            // The key is stored and persisted before recursing, so
                                            // the recursive call sees it and skips this prompt.
                                            Registry.getInstance().putBoolean(persistenceKey, true);
                                            Registry.getInstance().persist(persistenceKey);
                                            // more prompts? if so show next one
                                            showPrompts(activityContext);
                                        })
                                .setOnCancelListener(anyDialog -> currentDialog = null)
                                .create();
                currentDialog = dialog;
                dialog.show();
                // Stops after one dialog; later prompts wait for the positive button's callback.
                break;

            } catch (PackageManager.NameNotFoundException | WindowManager.BadTokenException e) {
                // window is probably no longer active
                // could fail here as well if context is no longer available, for example.
            }
        }
    }

    /**
     * Cancelling also runs the cancel listener, which clears currentDialog.
     */
    public static void dismissDialog() {
        if (currentDialog != null) {
            currentDialog.cancel();
        }
    }
}
