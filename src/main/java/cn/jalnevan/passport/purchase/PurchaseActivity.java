package cn.jalnevan.passport.purchase;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.jalnevan.passport.R;

/**
 * The purchase screen, opened from the settings tab's "pay" entry with the product in "extra_id"
 * ("premium"). No store can be reached here: the store's answer is a stand-in that reports every
 * product as not purchased, and the screen shows that answer.
 */
public class PurchaseActivity extends AppCompatActivity {
    public static final String EXTRA_ID = "extra_id";

    /** Stand-in for the store's purchase query: nothing is ever paid for. */
    static boolean isPurchased(String productId) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pref_pay_title);
        String productId = getIntent().getStringExtra(EXTRA_ID);
        TextView status = new TextView(this);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        status.setPadding(padding, padding, padding, padding);
        status.setText(productId + ": " + getString(isPurchased(productId) ? R.string.purchase_purchased : R.string.purchase_not_purchased));
        setContentView(status);
    }
}
