/*
 * Guards fingerprint authentication behind API level, permission, hardware and enrolment checks.
 * It uses a single FingerprintManagerCompat built once when the class loads. Below Android M the
 * manager stays null, so every check returns false and authenticate does nothing.
 */
package cn.jalnevan.passport.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import androidx.core.app.ActivityCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import cn.jalnevan.passport.PassportApp;

/*
 * 在应用中使用指纹识别
 */
@SuppressLint("NewApi")
public class FingerPrintUtil {
  private static FingerprintManagerCompat fingerprintManager = null;

  static {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      fingerprintManager = FingerprintManagerCompat.from(PassportApp.getInstance());
    }
  }

  public static boolean isHardwareDetected() {
    // The permission is checked before the manager is queried about hardware.
    return fingerprintManager != null && ActivityCompat
            .checkSelfPermission(PassportApp.getInstance(), Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED
            && fingerprintManager.isHardwareDetected();
  }

  public static boolean hasEnrolledFingerprints() {
    return fingerprintManager != null && ActivityCompat
            .checkSelfPermission(PassportApp.getInstance(), Manifest.permission.USE_FINGERPRINT)
            == PackageManager.PERMISSION_GRANTED && fingerprintManager.hasEnrolledFingerprints();
  }

  /**
   * Parameter order differs from the manager's: signal comes before flags here and is swapped back
   * in the call. When isAvailable is false nothing starts and the callback is never invoked.
   */
  public static void authenticate(FingerprintManagerCompat.CryptoObject crypto, CancellationSignal signal, int flags, FingerprintManagerCompat.AuthenticationCallback callback, Handler handler) {
    if (isAvailable()) {
      fingerprintManager.authenticate(crypto, flags, signal, callback, handler);
    }
  }

  public static boolean isAvailable() {
    // Requires the permission, detected hardware and at least one enrolled fingerprint.
    return hasEnrolledFingerprints() && isHardwareDetected();
  }
}
