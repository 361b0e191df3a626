/*
 * Shows a modal alert telling the user that sharing is blocked, with a title, a message and one
 * button that only dismisses the dialog.
 */
package ui.sharing;

import logging.Logger;
import logging.LoggerFactory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.microsoft.intune.mam.client.app.ui.MAMUIHelperBehavior;
import com.drarotec.policy.R;

/**
 * An implementation of {@link MAMUIHelperBehavior} which displays sharing blocked dialogs to the user.
 */
public class SharingBlockedDialog implements MAMUIHelperBehavior {

   //----------------------------------------------------------------< Overrides >----

   @Override
   public void showSharingBlockedDialog(Activity contextActivity) {
      LOG.info("Showing sharing blocked dialog.");

      // The builder is given the activity, because a dialog window needs an activity to attach to.
      // The text resources are read through the application context.
      Context context = contextActivity.getApplicationContext();

      new AlertDialog.Builder(contextActivity)
         .setTitle(context.getText(R.string.mam_sharing_blocked_title))
         .setMessage(context.getText(R.string.mam_sharing_blocked_message))
         .setPositiveButton(
            context.getString(R.string.mam_sharing_blocked_ok),
            (dialog, which) -> dialog.dismiss())
         .create()
         .show();
   }

   //----------------------------------------------------------------< Private access >----

   /**
    * Class logger instance.
    */
   private static final Logger LOG = LoggerFactory.getLogger(SharingBlockedDialog.class);
}
