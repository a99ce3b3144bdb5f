/*
 * Checks the path from the pay item of the settings tab to PurchaseActivity. The item starts that
 * activity with extra_id set to premium. Once the screen's store query has been answered on the
 * main looper, its only text view shows premium followed by the not-purchased string. The
 * SettingsTab helper opens the main screen, and tearDown closes the store that helper leaves open.
 */
package cn.jalnevan.passport.purchase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.settings.general.SettingsTab;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.ui.activities.PassportActivity;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    @After
    public void tearDown() {
        SettingsTab.closeStore();
    }

    @Test
    public void thePayItemOpensThePurchaseScreenWhichAsksTheStoreAndSaysPremiumIsNotPurchased() {
        PassportActivity<?, ?> activity = SettingsTab.open();
        SettingsTab.click(activity, "pay");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("premium", intent.getStringExtra("extra_id"));

        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
        SettingsTab.idle();
        // The screen's content holds the status TextView as its first child.
        TextView status = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("premium: " + screen.getString(R.string.purchase_not_purchased), status.getText().toString());
    }
}
