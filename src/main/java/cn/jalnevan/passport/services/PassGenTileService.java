/*
 * Quick settings tile that opens the password generator. It first registers a callback on
 * DialogDelegateActivity that shows PasswordGenerateDialog, then launches that activity in a new
 * task and collapses the panel.
 */
package cn.jalnevan.passport.services;

import android.content.Intent;
import android.service.quicksettings.TileService;

import cn.jalnevan.passport.ui.activities.api.DialogDelegateActivity;
import cn.jalnevan.passport.ui.dialogs.PasswordGenerateDialog;

public class PassGenTileService extends TileService {
    @Override
    public void onClick() {
        super.onClick();
        DialogDelegateActivity.companion.setCallback((activity, builder) -> new PasswordGenerateDialog().show(activity.getSupportFragmentManager(), "password generator"));
        Intent i = new Intent(this, DialogDelegateActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityAndCollapse(i);
    }
}
