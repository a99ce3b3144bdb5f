/*
 * Builds its view in code as a single padded TextView, then connects to Play Billing. Once setup
 * finishes, it queries in-app purchases and rewrites the text with the answer. Each path ends in
 * showPurchased, which runs on the UI thread. The connection is closed in onDestroy.
 */
package cn.jalnevan.passport.purchase;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import cn.jalnevan.passport.R;

/**
 * The purchase screen, opened from the settings tab's "pay" entry with the product in "extra_id"
 * ("premium"). It asks the store (Play Billing) whether that product is purchased and shows the
 * answer; until the store answers it shows the product alone.
 */
public class PurchaseActivity extends AppCompatActivity {
    public static final String EXTRA_ID = "extra_id";

    private BillingClient billingClient;
    private TextView status;
    private String productId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pref_pay_title);
        productId = getIntent().getStringExtra(EXTRA_ID);
        status = new TextView(this);
        // Converts 16 dp to pixels. For example, density 2.0 gives 32 px on every side.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        status.setPadding(padding, padding, padding, padding);
        status.setText(productId);
        setContentView(status);
        // The purchases-updated listener does nothing. This screen only reads purchases that
        // already exist.
        billingClient = BillingClient.newBuilder(this).setListener((result, purchases) -> {
        }).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // A store that cannot be reached counts as not purchased.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    // runOnUiThread keeps the TextView update on the UI thread, whichever thread
                    // delivers the billing callback.
                    runOnUiThread(() -> showPurchased(false));
                    return;
                }
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (queryResult, purchases) -> {
                    boolean purchased = false;
                    for (Purchase purchase : purchases) {
                        // A purchase counts only if its SKUs include this product and its state is
                        // PURCHASED. A pending purchase of the same product leaves the flag false.
                        if (purchase.getSkus().contains(productId) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            purchased = true;
                        }
                    }
                    // A non-OK query code forces false even if a matching purchase came back. An
                    // empty list also gives false.
                    boolean answer = purchased && queryResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                    runOnUiThread(() -> showPurchased(answer));
                });
            }

            // Nothing reconnects here, so the text keeps whatever was last shown.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void showPurchased(boolean purchased) {
        // Prints the product id, a colon and the localized status. For "premium" this is "premium:
        // " followed by the purchased or not-purchased string.
        status.setText(productId + ": " + getString(purchased ? R.string.purchase_purchased : R.string.purchase_not_purchased));
    }

    @Override
    protected void onDestroy() {
        // Relies on onCreate having built billingClient. The connection is released before the
        // superclass tears the activity down.
        billingClient.endConnection();
        super.onDestroy();
    }
}
