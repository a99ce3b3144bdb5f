/*
 * Runs the unlock screen for the password store. On creation it runs the first-run and version
 * check, builds a blurred layout, then either starts a biometric prompt or shows the passcode
 * field, and zips the database directory in the background. Both unlock paths load a key into the
 * app's key holder. On success they finish this screen and open PassportActivity; on a decryption
 * failure they clear the key and restore the directory from the zip. useCode swaps the fingerprint
 * and passcode panels, sharing passcodeShown and isSwitching with startFingerprintAuth and the
 * animation callbacks.
 */
package cn.jalnevan.passport.ui.activities;

import support.logging.core.Logger;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricPrompt;

import cn.jalnevan.passport.IntroActivity;
import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.base.activity.AbsActivity;
import cn.jalnevan.passport.db.MainDBHelper;
import cn.jalnevan.passport.db.PassportDatabaseWrapper;
import cn.jalnevan.passport.io.FileDo;

import com.mcxiaoke.next.utils.AndroidUtils;
import com.rengwuxian.materialedittext.MaterialEditText;

import eightbitlab.com.blurview.BlurView;

import java.io.File;

import app.util.BiometricHelper;
import app.util.PassportUtils;
import app.util.DialogHelper;
import app.passport.db.migration.FingerprintKeyManager;
import app.passport.reset.ResetPasswordDialog;
import eightbitlab.com.blurview.RenderScriptBlur;

/**
 * Keeps the unlock state for one visit to the lock screen; the zip in savedState is deleted in
 * onDestroy.
 */
public class LockActivity extends AbsActivity {

    /**
     * Request codes for startActivityForResult: MIGRATE_INTRO tags the IntroActivity launch and
     * RESET_PASSWORD tags device-credential confirmation, both handled in onActivityResult.
     */
    private static final int    MIGRATE_INTRO    = 0x00;
    private static final int    RESET_PASSWORD   = 0x01;
    public TextView             statusText;
    /**
     * The white start value is replaced in onCreate by the status view's own colour, which
     * startFingerprintAuth restores after an error has turned the text orange.
     */
    public int                  defaultTextColor = Color.parseColor("#ffffff");
    public SharedPreferences    prefs;
    /**
     * Failed password attempts left in this activity instance before the forgot-password dialog.
     * Starting at 3, the third failure brings it to exactly 0 and shows the dialog; later failures
     * go below zero and skip it.
     */
    public int                  left             = 3;
    /**
     * True while the passcode panel is the visible one; useCode flips it as soon as it starts a
     * swap, before the fades end.
     */
    public boolean              passcodeShown    = false;
    /**
     * Set while a panel swap is running so repeated taps are ignored; cleared when the incoming
     * panel finishes fading in, or when useCode fails.
     */
    public boolean              isSwitching      = false;
    public ProgressBar          swirl;
    public TextSwitcher         tipSwitcher;
    public MaterialEditText     pw;
    /**
     * Volatile because the background task writes it while onDestroy and triggerRestoreDatabase
     * read it on the main thread.
     */
    public volatile File        savedState;

    /**
     * Suppresses the lint warning about the anonymous AsyncTask below keeping a reference to this
     * activity.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PassportUtils.applyWindowFlags(this);

        //如果需要迁移，那么自动开启迁移向导
        migrateIfNeeded();

        //设置prefs
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // All layout setup shares this try, so an exception such as a missing asset skips every
        // later step and is only logged.
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            setContentView(R.layout.layout_verify_v2);

            //初始化部分Views
            statusText = findViewById(R.id.left);
            // Read from the laid-out view so later resets go back to the colour set in the layout.
            defaultTextColor = statusText.getCurrentTextColor();
            tipSwitcher = findViewById(R.id.tv_tip_change_verify_way);
            // The factory makes the two TextViews the switcher alternates between, so both tips
            // share the same centred, semi-transparent style.
            tipSwitcher.setFactory(() -> {
                TextView tv = new TextView(this);
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(14);
                tv.setTextColor(Color.parseColor("#aaf8f8f8"));
                return tv;
            });
            // With these animations each setText pushes the old tip up and out while the new one
            // comes in.
            tipSwitcher.setInAnimation(LockActivity.this, R.anim.push_up_in);
            tipSwitcher.setOutAnimation(LockActivity.this, R.anim.push_up_out);
            tipSwitcher.setText(getString(R.string.tap_to_password));

            //设置Toolbar
            setSupportActionBar((Toolbar) findViewById(R.id.toolBar));

            //处理毛玻璃背景
            View decorView = getWindow().getDecorView();
            ViewGroup rootView = decorView.findViewById(android.R.id.content);
            // The window background is saved before the root background is replaced, so the blur
            // view can clear each frame with it.
            Drawable windowBackground = decorView.getBackground();
            // The asset is read on every creation; if it cannot be opened the exception reaches
            // the outer catch.
            rootView.setBackground(Drawable.createFromStream(getResources().getAssets().open("background.jpg"), "background"));

            BlurView blurView = findViewById(R.id.blurToolbar);
            // The toolbar blur samples the content root, which now draws the asset image, with a
            // radius of 12.
            blurView.setupWith(rootView);
            blurView.setBlurAlgorithm(new RenderScriptBlur(this));
            blurView.setFrameClearDrawable(windowBackground);
            blurView.setBlurRadius(12f);
            blurView.setHasFixedTransformationMatrix(true);

            if (PassportUtils.hasNoHardwareKeys(this))
                findViewById(R.id.spacer).setVisibility(View.VISIBLE);

            swirl = findViewById(R.id.swirl);

            //检测Fingerprint可用性
            findViewById(R.id.ll_fingerprint).setOnClickListener(v -> {
                startFingerprintAuth();
            });
            // "use_fingerprint" defaults to true. Without biometrics, useCode(null) shows the
            // passcode panel, because passcodeShown starts false.
            if (BiometricHelper.isBiometricAvailable() && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("use_fingerprint", true)) {
                startFingerprintAuth();
            } else {
                //如果不能使用指纹，那么直接使用Password
                useCode(null);
            }

            // The title falls back to a fixed string when the application's isSecure flag is
            // false.
            getSupportActionBar().setTitle(PassportApp.getInstance().isSecure ? getString(R.string.sign_in) : "设备不受信任");


            //Back up the database directory so it can be restored after a failed unlock
            new AsyncTask<Void, Void, Void>() {
                @Override
                public Void doInBackground(Void... voids) {
                    try {
                        // savedState is only assigned once the zip is complete, so onDestroy and
                        // triggerRestoreDatabase find it null while the backup is being written or
                        // after writing it failed, and never restore from a partial zip.
                        File backup = new File(getFilesDir().getAbsolutePath() + "/savedState.pdb");
                        // File.list returns null when the database directory is missing, so the
                        // NullPointerException lands in the catch and savedState stays null. An
                        // empty directory also leaves it null.
                        if (getDatabasePath("passwords.v3").getParentFile().list().length > 0) {
                            // The whole directory holding passwords.v3 is zipped, not just that
                            // one file.
                            FileDo.ZipCompressor.zipFile(getDatabasePath("passwords.v3").getParent(), backup.getAbsolutePath());
                            savedState = backup;
                        }
                    } catch (Exception e) {
                        // A failed backup is only logged; with savedState null, a later restore
                        // does nothing.
                        Logger.error(e, "");
                    }
                    return null;
                }
            }.execute();

        } catch (Exception e) {
            Logger.error(e, "");
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a maintenance action that stays visible in the toolbar and opens
        // ManageSpaceActivity.
        menu.add(R.string.maintenance).setOnMenuItemClickListener(item -> {
            startActivity(new Intent(LockActivity.this, ManageSpaceActivity.class));
            return true;
        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    //判断是否需要迁移，如果需要，启动IntroActivity
    public final void migrateIfNeeded() {
        // A missing "version" reads as -1 and sends the user to IntroActivity. A stored version
        // without a saved password does the same.
        if (PreferenceManager.getDefaultSharedPreferences(LockActivity.this).getInt("version", -1) != -1) {
            if (PreferenceManager.getDefaultSharedPreferences(this).getString("password", null) == null) {
                startActivityForResult(new Intent(this, IntroActivity.class), MIGRATE_INTRO);
            } else {
                // For example, a stored version of 160 with a password shows the change log and
                // clears old preferences once; the write below stores 170, so the next launch
                // skips this branch.
                if (PreferenceManager.getDefaultSharedPreferences(LockActivity.this).getInt("version", -1) < 170) {
                    //oldVersion显示更新日志
                    DialogHelper.showChangeLog(this);
                    //清除不必要的部分
                    PassportUtils.clearOldPreferences();
                }
            }
        } else {
            startActivityForResult(new Intent(this, IntroActivity.class), MIGRATE_INTRO);
        }
        // Written every time, even when IntroActivity was just started, so reopening the lock
        // screen no longer counts as a first run.
        PreferenceManager.getDefaultSharedPreferences(LockActivity.this).edit().putInt("version", 170).apply();
    }

    //use code
    public synchronized void useCode(View v) {
        // useCode is synchronized, and this flag also rejects calls made while a fade is still
        // running.
        if (isSwitching) {
            return;
        }
        try {
            isSwitching = true;
            // ENTER arrives as separate key events; toggled turns true on the first and false on
            // the second, so each press unlocks once. Each useCode call builds a new listener, so
            // the count starts over.
            View.OnKeyListener listener = new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        //防止一次点击两次
                        toggled = !toggled;
                        if (!toggled)
                            unlockWithPassword();
                        return true;
                    }
                    return false;
                }

                public boolean toggled = false;
            };
            // Panning keeps the field above the keyboard, and the keyboard stays hidden until the
            // field is used.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            View passcode = findViewById(R.id.ll_passcode);
            View fingerprint = findViewById(R.id.ll_fingerprint);
            //判断是否为横屏模式
            if (!PassportUtils.isLandscape(this)) {
                // passcodeShown true means the passcode panel is showing. This branch fades
                // ll_fingerprint in and ll_passcode out.
                if (passcodeShown) {
                    // The panel is made visible at alpha 0 first so the fade to 1 starts from
                    // fully transparent.
                    fingerprint.setVisibility(View.VISIBLE);
                    fingerprint.setAlpha(0);
                    fingerprint.animate().setDuration(200).alpha(1).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            fingerprint.clearAnimation();
                            // Hides the tick or error icon left by an earlier scan before the
                            // panel is used again.
                            findViewById(R.id.fingerfrintdone).setVisibility(View.GONE);
                            isSwitching = false;
                            super.onAnimationEnd(animation);
                        }
                    });
                    tipSwitcher.setText(getString(R.string.tap_to_password));
                    // This callback runs after the 200 ms fade. By then passcodeShown has already been
                    // flipped at the end of useCode, so startFingerprintAuth starts a real scan
                    // instead of taking its early return.
                    passcode.animate().setDuration(200).alpha(0).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            passcode.setVisibility(View.GONE);
                            passcode.clearAnimation();
                            startFingerprintAuth();
                        }
                    });
                } else {
                    // Same fade-in pattern for the passcode panel; focus is requested only after
                    // the fade so the field is fully visible.
                    passcode.setVisibility(View.VISIBLE);
                    passcode.setAlpha(0);
                    passcode.animate().setDuration(200).alpha(1).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            passcode.clearAnimation();
                            passcode.requestFocus();
                            isSwitching = false;
                            super.onAnimationEnd(animation);
                        }
                    });
                    tipSwitcher.setText(getString(R.string.touch_to_fingerprint));
                    // The outgoing panel is set to GONE only after its fade, so it stays in the
                    // layout during the 200 ms swap.
                    fingerprint.animate().setDuration(200).alpha(0).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            fingerprint.clearAnimation();
                            fingerprint.setVisibility(View.GONE);
                        }
                    });
                }
            }

            // Flipped synchronously, so every callback scheduled above sees the new value when it
            // runs.
            passcodeShown = !passcodeShown;
            // The field is first looked up here, so unlockWithPassword and the early branch of
            // startFingerprintAuth need useCode to have run once.
            pw = findViewById(R.id.et_pw);
            AndroidUtils.hideSoftKeyboard(this, pw);
            // Each swap clears the field, so no partly typed password carries over between panels.
            pw.setText("");
            // Replacing the listener discards the previous ENTER count along with the old
            // listener.
            pw.setOnKeyListener(listener);
        } catch (Exception e) {
            // On failure the flag is released so the user can try the swap again.
            Toast.makeText(getApplicationContext(), "error in usecode" + e.getMessage(), Toast.LENGTH_LONG).show();
            isSwitching = false;
        }
    }

    //开始指纹登陆
    public void startFingerprintAuth() { // While the password field is shown, only clear it.
        // The initial call from onCreate always has passcodeShown false, so pw is not touched before
        // useCode has set it.
        if (passcodeShown) {
            // Only the text and error marker are reset; no scan is started while the passcode
            // panel is showing.
            pw.setText(null);
            pw.setError(null);
            return;
        }
        ImageView imageView = findViewById(R.id.fingerfrintdone);
        try {
            // Resets the status to the scan prompt in its normal colour, replacing any message
            // from an earlier attempt.
            statusText.setText(getString(R.string.place_finger_now));
            statusText.setTextColor(defaultTextColor);
            findViewById(R.id.fingerfrintdone).setVisibility(View.GONE);
            swirl.setVisibility(View.VISIBLE);
            // A scan needs use_fingerprint on (default true), a saved password and available
            // biometrics; otherwise the cannot-init-scan message is shown.
            if (PreferenceManager.getDefaultSharedPreferences(LockActivity.this).getBoolean("use_fingerprint", true) && PreferenceManager.getDefaultSharedPreferences(LockActivity.this).getString("password", null) != null && BiometricHelper.isBiometricAvailable()) {
                swirl.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                // The callbacks are posted through a Handler built on the calling thread, which is
                // the UI thread here, so they can update views directly.
                BiometricHelper.authenticate(LockActivity.this, new BiometricHelper.BiometricCallback() {
                    @Override
                    public void onFailed() {
                        swirl.setVisibility(View.GONE);
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageTintList(ColorStateList.valueOf(getColor(R.color.color_error)));
                        imageView.setImageDrawable(getDrawable(R.drawable.ic_error_outline_teal_500_48dp));
                        // 只有在显示剩余次数时才需要更新它
                        if (!prefs.getString("explode", "0").equals("0")) {
                            prefs.edit().putInt("left", prefs.getInt("left", Integer.parseInt(prefs.getString("explode", "0"))) - 1).apply();
                        }
                        statusText.setVisibility(View.VISIBLE);
                        statusText.setText(prefs.getString("explode", "0").equals("0") ? getString(R.string.identity_rejected) : ("还可以尝试 " + prefs.getInt("left", -1) + " 次"));
                        statusText.setTextColor(Color.parseColor("#ff6d00"));
                        Logger.warn("已尝试错误的指纹");
                    }

                    @Override
                    public void onError(int errMsgId, CharSequence errString) {
                        swirl.setVisibility(View.GONE);
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageTintList(ColorStateList.valueOf(getColor(R.color.color_error)));
                        imageView.setImageDrawable(getDrawable(R.drawable.ic_error_outline_teal_500_48dp));
                        statusText.setText(errString);
                        statusText.setTextColor(Color.parseColor("#ff6d00"));
                    }

                    @Override
                    public void onResult(BiometricPrompt.AuthenticationResult result) {
                        findViewById(R.id.swirl).setVisibility(View.GONE);
                        findViewById(R.id.fingerfrintdone).setVisibility(View.VISIBLE);
                        imageView.setImageTintList(ColorStateList.valueOf(Color.parseColor("#f8f8f8")));
                        imageView.setImageDrawable(getDrawable(R.drawable.ic_done_all_teal_500_48dp));
                        // A successful scan removes the stored counter, so the next failure counts
                        // down from the explode value again.
                        prefs.edit().remove("left").apply();
                        Logger.info("已使用指纹解锁Passport");
                        // The content root stops taking clicks and focus while the key loads and
                        // the next screen opens.
                        findViewById(android.R.id.content).setClickable(false);
                        findViewById(android.R.id.content).setFocusable(false);
                        statusText.setText(R.string.fingerprint_perfect);
                        statusText.setTextColor(Color.parseColor("#ffffff"));
                        try {
                            // loadKey can throw the exceptions caught below. The two upgrade cases
                            // keep the database as it is and show a message.
                            PassportApp.getKeyHolder().loadKey(new FingerprintKeyManager().createDecryptCipher());
                            finish();
                            startActivity(new Intent(LockActivity.this, PassportActivity.class));
                        } catch (MainDBHelper.DatabaseNeedsUpdateException e) {
                            swirl.setVisibility(View.GONE);
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setImageTintList(ColorStateList.valueOf(getColor(R.color.color_error)));
                            imageView.setImageDrawable(getDrawable(R.drawable.ic_error_outline_teal_500_48dp));
                            statusText.setText(R.string.database_needs_upgrade);
                            statusText.setTextColor(Color.parseColor("#ff6d00"));
                        } catch (MainDBHelper.DatabaseNeedsEncryptException e) {
                            swirl.setVisibility(View.GONE);
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setImageTintList(ColorStateList.valueOf(getColor(R.color.color_error)));
                            imageView.setImageDrawable(getDrawable(R.drawable.ic_error_outline_teal_500_48dp));
                            statusText.setText(R.string.database_needs_security_upgrade);
                            statusText.setTextColor(Color.parseColor("#ff6d00"));
                            // Besides the status text, the encryption prompt is shown so the user
                            // can upgrade the database.
                            MainDBHelper.showEncryptPrompt(LockActivity.this);
                        } catch (Throwable e) {
                            PassportApp.getKeyHolder().clearKey();
                            swirl.setVisibility(View.GONE);
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setImageTintList(ColorStateList.valueOf(getColor(R.color.color_error)));
                            imageView.setImageDrawable(getDrawable(R.drawable.ic_error_outline_teal_500_48dp));
                            statusText.setText(R.string.cannot_decrypt);
                            statusText.setTextColor(Color.parseColor("#ff6d00"));
                            triggerRestoreDatabase();
                        }
                    }
                }, new Handler());
            } else {
                // Scan could not start: the error icon and cannot-init-scan message replace the
                // spinner.
                swirl.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageTintList(ColorStateList.valueOf(getColor(R.color.color_error)));
                imageView.setImageDrawable(getDrawable(R.drawable.ic_error_outline_teal_500_48dp));
                statusText.setText(R.string.cannot_init_scan);
                statusText.setTextColor(Color.parseColor("#ff6d00"));
            }
        } catch (Exception e) {
            // Errors here are only logged, so the spinner shown above may stay visible.
            Logger.error(e, "Error in fingerprint");
        }
    }

    /**
     * Unlocks from the typed password, called by the ENTER listener set in useCode.
     */
    public final void unlockWithPassword() {
        try {
            String password = pw.getText().toString();
            // Entries shorter than 4 characters throw into the generic catch below, so they count
            // as a failed attempt and also trigger the restore.
            if (password.length() < 4)
                throw new RuntimeException("Unacceptable key");
            // The passphrase is transformed, turned into a String with the default charset and
            // handed to setKey, which throws if it does not open the database.
            PassportApp.getKeyHolder().setKey(new String(PassportDatabaseWrapper.encryptPassphrase(pw.getText().toString())));
            finish();
            startActivity(new Intent(LockActivity.this, PassportActivity.class));
            // savePassword is only reached if setKey did not throw, so only a
            // passphrase that opened the database is stored.
            PassportApp.savePassword(new String(PassportDatabaseWrapper.encryptPassphrase(pw.getText().toString())));
            Logger.info("已使用正确密码解锁 Passport");
        } catch (MainDBHelper.DatabaseNeedsUpdateException e) {
            // The upgrade cases set an error on the field without clearing the key, counting an
            // attempt or restoring.
            pw.setError(getString(R.string.database_needs_upgrade));
        } catch (MainDBHelper.DatabaseNeedsEncryptException e) {
            pw.setError(getString(R.string.database_needs_security_upgrade));
            MainDBHelper.showEncryptPrompt(LockActivity.this);
        } catch (Exception e) {
            Logger.error(e, "Error while unlocking");
            // Clearing the key comes before the restore so the database is not held open while its
            // directory is replaced.
            PassportApp.getKeyHolder().clearKey();
            if (!prefs.getString("explode", "0").equals("0")) {
                //记录剩余可尝试次数
                prefs.edit().putInt("left", prefs.getInt("left", Integer.parseInt(prefs.getString("explode", "0"))) - 1).apply();
            }
            // Uses the same message rule as a failed scan: a generic rejection when explode is
            // "0", otherwise the stored count left.
            pw.setError(prefs.getString("explode", "0").equals("0") ? getString(R.string.identity_rejected) : ("还可以尝试 " + prefs.getInt("left", -1) + " 次"));
            if (--left == 0) {
                // Offers a password reset after three failures in this visit; the dialog closes on
                // an outside touch or cancel.
                View view = getLayoutInflater().inflate(R.layout.layout_forgot_password, null);
                AppCompatDialog dialog = new AppCompatDialog(this);
                dialog.setContentView(view);
                dialog.setCanceledOnTouchOutside(true);
                view.findViewById(R.id.done).setOnClickListener(v -> {
                    // Reset requires a secure device lock; confirming the credential returns to
                    // onActivityResult with RESET_PASSWORD.
                    KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
                    if (keyguardManager != null && keyguardManager.isDeviceSecure()) {
                        startActivityForResult(keyguardManager.createConfirmDeviceCredentialIntent("确认身份", "您必须确认身份后才能重置密码"), RESET_PASSWORD);
                    } else {
                        // Without a secure screen lock the reset tool cannot be used, and a
                        // message says so.
                        new AlertDialog.Builder(this).setMessage("您无法使用密码重置工具，因为设备不支持或没有设置屏幕锁定。").setPositiveButton(R.string.done, null).show();
                    }
                    dialog.dismiss();
                });
                view.findViewById(R.id.cancel).setOnClickListener(v -> dialog.dismiss());
                dialog.show();
            }
            Logger.warn("已尝试错误的密码");
            // Runs after the dialog set-up, so every failed attempt reverts the database
            // directory, including short entries.
            triggerRestoreDatabase();
        }
    }

    /**
     * The database directory is deleted before the unzip, so no file written since the backup
     * survives. Both failure paths close the key holder before calling this. Without a backup
     * (none complete yet, its writing failed, or no store when the screen opened) nothing is
     * deleted.
     */
    public final void triggerRestoreDatabase() {
        try {
            // Returns before deleting anything when no complete backup exists.
            if (savedState == null || !savedState.exists()) return;
            FileDo.deleteRecursively(getDatabasePath("passwords.v3").getParentFile());
            getDatabasePath("passwords.v3").getParentFile().mkdirs();
            // The unzip target is the parent of the database directory, not the directory itself.
            FileDo.UnZipUtil.unzip(savedState, getDatabasePath("passwords.v3").getParentFile().getParentFile());
        } catch (Exception e) {
            Logger.error(e, "");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case MIGRATE_INTRO:
                // The result code is ignored: if IntroActivity ended without a saved password, the
                // lock screen closes too.
                if (PreferenceManager.getDefaultSharedPreferences(LockActivity.this).getString("password", null) == null) {
                    finish();
                }
                break;
            case RESET_PASSWORD:
                // After the device credential is confirmed, the key is loaded through the
                // fingerprint cipher and handed to the reset dialog.
                if (resultCode == RESULT_OK) {
                    try {
                        PassportApp.getKeyHolder().loadKey(new FingerprintKeyManager().createDecryptCipher());
                        new ResetPasswordDialog(this, PassportApp.getKey()).create();
                    } catch (Exception e) {
                        // Any failure while loading the key or opening the dialog shows a short
                        // toast and logs the error.
                        Toast.makeText(this, "失败", Toast.LENGTH_LONG).show();
                        Logger.error(e, "Error when opening reset dialog");
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // A successful unlock calls finish(), so the backup also goes when the user gets in and
        // lasts only for one visit to this screen.
        if (savedState != null)
            savedState.delete();
        super.onDestroy();
    }
}
