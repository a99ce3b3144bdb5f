/*
 * Shows the androidx BiometricPrompt to sign in, with the device PIN, pattern or password allowed
 * instead, and passes each outcome to a BiometricCallback. The shared BiometricManager is built
 * once from the application instance when the class loads. authenticate shows nothing and calls no
 * callback when isBiometricAvailable is false.
 */
package app.util;

import android.os.Handler;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import cn.jalnevan.passport.PassportApp;

public class BiometricHelper {
    /**
     * Built during static initialisation, so PassportApp.getInstance() must already return the
     * application when this class is first used.
     */
    public static BiometricManager biometricManager =
            BiometricManager.from(PassportApp.getInstance());

    public static boolean isBiometricAvailable() {
        // Available only when the checker exists and canAuthenticate returns BIOMETRIC_SUCCESS.
        return biometricManager != null &&
                biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * onResult gets a successful authentication, onFailed a rejected attempt while the prompt
     * stays open, and onError an error or cancellation that ends the prompt.
     */
    public interface BiometricCallback {
        void onResult(BiometricPrompt.AuthenticationResult result);

        void onFailed();

        void onError(int errorCode, CharSequence errString);
    }

    public static void authenticate(FragmentActivity activity,
                                    BiometricCallback callback, Handler handler) {
        if (isBiometricAvailable()) {
            BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder();
            builder.setTitle("需要鉴定");
            builder.setSubtitle("鉴定以登入 Passport");
            // Lets the user fall back to the device screen lock instead of a biometric.
            builder.setDeviceCredentialAllowed(true);
            BiometricPrompt.PromptInfo promptInfo = builder.build();
            // handler::post serves as the Executor, so every callback runs on the handler's
            // thread; callback must not be null.
            new BiometricPrompt(activity, handler::post, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    callback.onFailed();
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    callback.onResult(result);
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    callback.onError(errorCode, errString);
                }
            }).authenticate(promptInfo);
        }
    }
}
