/*
 * Handles the buttons of the notification-privacy dialog shown by StartActivity. The positive
 * button opens this app's system notification settings, any other button records agreement and
 * continues via proceedAfterPrivacy, and the dialog is dismissed in both cases.
 */
package com.miterio.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class PrivacyChoiceListener implements DialogInterface.OnClickListener{
    final StartActivity owner;

    PrivacyChoiceListener(StartActivity activity){
        owner = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE){
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, owner.getPackageName());
            owner.startActivity(intent);
        }
        else{
            owner.proceedAfterPrivacy();
        }
        dialog.dismiss();
    }
}
