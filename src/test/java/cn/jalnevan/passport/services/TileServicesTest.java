/*
 * Clicks each of three quick-settings tile services and checks what it starts: the add-entry
 * screen, a dialog delegate screen that shows the password generator, and the quick-view service.
 */
package cn.jalnevan.passport.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jalnevan.passport.ui.activities.add.AddPassActivity;
import cn.jalnevan.passport.ui.activities.api.DialogDelegateActivity;
import cn.jalnevan.passport.ui.dialogs.PasswordGenerateDialog;

/**
 * The quick-settings tiles: a click on each starts its screen, as the system's tile panel does.
 */
@RunWith(RobolectricTestRunner.class)
public class TileServicesTest {

    @Test
    public void eachTileStartsItsScreen() {
        // setupService creates the service; onClick is then called as the tile panel would.
        Robolectric.setupService(AddPassTileService.class).onClick();
        Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AddPassActivity.class.getName(), add.getComponent().getClassName());

        // The generator tile goes through a delegate activity rather than opening the dialog
        // itself.
        Robolectric.setupService(PassGenTileService.class).onClick();
        Intent gen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DialogDelegateActivity.class.getName(), gen.getComponent().getClassName());
        DialogDelegateActivity delegate = Robolectric.buildActivity(DialogDelegateActivity.class, gen).setup().get();
        // The dialog fragment is committed on the main looper, so idling is needed before the
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();
        // The delegate adds the dialog under the tag "password generator".
        Fragment dialog = delegate.getSupportFragmentManager().findFragmentByTag("password generator");
        assertTrue(dialog instanceof PasswordGenerateDialog);
        assertTrue(((PasswordGenerateDialog) dialog).requireDialog().isShowing());

        Robolectric.setupService(QuickViewTileService.class).onClick();
        // This tile starts a service, so the check reads the started-service queue, not the
        // activity queue.
        Intent quick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(QuickViewTileService.QuickViewService.class.getName(), quick.getComponent().getClassName());
    }
}
