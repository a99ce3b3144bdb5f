package cn.jalnevan.passport.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Scans a QR code (the otpauth:// link of a one-time-code secret) and hands its text back in
 * EXTRA_BARCODE_STRING with RESULT_OK. The scanning is done by a barcode scanner app through the
 * ZXing scan intent; without one, or when the scan is cancelled, the result is RESULT_CANCELED.
 */
public class BarcodeScanActivity extends AppCompatActivity {
    public static final String EXTRA_BARCODE_STRING = "cn.jalnevan.passport.ui.BarcodeScanActivity.extra.barcode_string";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return;
        setResult(RESULT_CANCELED);
        try {
            startActivityForResult(new Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_MODE", "QR_CODE_MODE"), 0);
        } catch (ActivityNotFoundException e) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_BARCODE_STRING, data.getStringExtra("SCAN_RESULT")));
        }
        finish();
    }
}
