/*
 * Quick settings tile that, once the device is unlocked, opens AddPassActivity in a new task and
 * collapses the panel.
 */
package cn.jalnevan.passport.services;

import android.content.Intent;
import android.service.quicksettings.TileService;

import cn.jalnevan.passport.ui.activities.add.AddPassActivity;

public class AddPassTileService extends TileService {
    @Override
    public void onClick() {
        // unlockAndRun asks for unlock first if the device is locked, and only then runs the
        // launch.
        unlockAndRun(() -> {
            Intent i = new Intent(getBaseContext(), AddPassActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityAndCollapse(i);
        });
        super.onClick();
    }
}
