/*
 * Gates entry to the app behind a lock screen that unlocks with a fingerprint or a password and
 * then opens MainActivity. onCreate first sends fresh or upgraded installs through IntroActivity.
 * It then lays out the blurred toolbar and background and registers a preference listener that
 * wipes app data and restarts once the "left" attempt counter reaches zero while "explode" is not
 * "0". onResume starts a fingerprint scan unless password mode is on. useCode cross-fades between
 * the fingerprint and password panels, calling onPause or onResume to stop or restart scanning.
 * Each failed fingerprint or password attempt decrements "left", which is what wakes the listener.
 */
package cn.jalnevan.passport;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.jalnevan.crypto.CipherHelper;
import cn.jalnevan.io.FileUtils;
import cn.jalnevan.database.Database;
import cn.jalnevan.database.DatabaseAccess;
import cn.jalnevan.utils.AppUtils;
import cn.jalnevan.utils.FingerprintHelper;

import com.mattprecious.swirl.SwirlView;
import com.mcxiaoke.next.utils.f;
import com.rengwuxian.materialedittext.MaterialEditText;

import eightbitlab.com.blurview.BlurView;

public class VerifyActivity extends AppCompatActivity {
    /**
     * Cancels the running fingerprint scan; onPause cancels it, and onResume cancels any previous
     * one before starting a new scan.
     */
    CancellationSignal signal;
    SwirlView swirlView;
    SharedPreferences sharedPrefs;
    AppCompatTextView statusText;
    /**
     * Holds the layout's own status text color, read in onCreate, so onResume can restore it after
     * error messages turn the text red.
     */
    int textViewColor = Color.BLACK;
    /**
     * Kept in a field so finish and onDestroy can unregister the same instance that onCreate
     * registered.
     */
    SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    /**
     * True while the password panel is shown; onResume skips fingerprint scanning then, and
     * useCode flips it on every toggle.
     */
    boolean passwdmode = false;
    /**
     * Blocks useCode while a panel is fading in; cleared when the fade-in animation ends or when
     * useCode hits an exception.
     */
    boolean locked = false;

    /**
     * Treats the device as having an on-screen navigation bar only when it has neither a permanent
     * menu key nor a hardware back key. For example, a device with a hardware back key yields
     * false, so getNavigationBarHeight returns 0.
     */
    @SuppressLint("NewApi")
    public static boolean checkDeviceHasNavigationBar(Context context) {
        boolean hasPermanentMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        return !hasPermanentMenuKey && !hasBackKey;
    }

    /**
     * Decides whether the intro runs. A missing "version" (-1) or a missing "password" starts
     * IntroActivity for result with request code 0, which onActivityResult handles. A stored
     * version below 33 instead shows the intro, the changelog and the upgrade hook. The version is
     * then written as 33 in every case, so the upgrade path runs only once per upgrade.
     */
    private void checkVersion() {
        if ((PreferenceManager.getDefaultSharedPreferences(this).getInt("version", -1) == -1) || (PreferenceManager.getDefaultSharedPreferences(this).getString("password", null) == null)) {
            startActivityForResult(new Intent(this, IntroActivity.class), 0);
        } else {
            if (PreferenceManager.getDefaultSharedPreferences(this).getInt("version", -1) < 33) {
                startActivity(new Intent(this, IntroActivity.class));
                AboutActivity.changelog(this);
                AppUtils.onVersionUpgrade();
            }
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("version", 33).apply();
    }

    /**
     * Checks the typed password against the "password" table. With no rows, the hash of the input
     * is compared to MainApplication.getStoredPassword(); a match finishes this screen and opens
     * MainActivity. With a row, the stored "pw" hash and the input hash go to a.楦, after which the
     * password is saved and a key derived from it is stored. If any step throws, the catch counts
     * it as a failed attempt when study is true.
     */
    private void processCode(boolean study, MaterialEditText input) {
        Database db = DatabaseAccess.open(this);
        try (Cursor cursor = db.query("password")) {
            cursor.moveToFirst();
            if (cursor.getCount() == 0) {
                MainApplication.tooSimple().storeKey(new CipherHelper().generateKey());
                if (com.mcxiaoke.next.utils.b.b_2.鍚煎晩(input.getText().toString()).equals(MainApplication.getStoredPassword())) {
                    VerifyActivity.this.finish();
                    startActivity(new Intent(this, MainActivity.class));
                    AppUtils.log("已使用正确的密码解锁Passport");
                } else {
                    if (study) {
                        // When "left" is missing it starts from the integer value of the "explode"
                        // string. For example, with explode "5" and no "left" yet, this stores 4
                        // and the error reads as 4 tries remaining. With explode "0" the counter
                        // goes negative, but the listener ignores it.
                        sharedPrefs.edit().putInt("left", sharedPrefs.getInt("left", Integer.valueOf(sharedPrefs.getString("explode", "0"))) - 1).apply();
                        // apply() updates the in-memory preferences at once, so reading "left"
                        // back here already shows the decremented value.
                        input.setError(sharedPrefs.getString("explode", "0").equals("0") ? "此身份无法通过验证" : "还可以尝试 " + sharedPrefs.getInt("left", -1) + " 次");
                        AppUtils.log("已尝试错误的密码");
                    }
                }
                return;
            } else {
                // getColumnIndexOrThrow throws IllegalArgumentException if the "pw" column is
                // absent, which the catch below treats as a failed attempt.
                String hashstored = cursor.getString(cursor.getColumnIndexOrThrow("pw"));
                com.mcxiaoke.next.utils.b.a.楦(hashstored, com.mcxiaoke.next.utils.b.b_2.鍚煎晩(input.getText().toString()));
                MainApplication.savePassword(input.getText().toString());
                MainApplication.tooSimple().storeKey(com.mcxiaoke.next.utils.b.b_2.鍚煎晩(input.getText().toString()));
                // finish() is called before starting MainActivity so the overridden finish
                // unregisters the wipe listener before anything else runs.
                VerifyActivity.this.finish();
                startActivity(new Intent(this, MainActivity.class));
                AppUtils.log("已使用正确的密码解锁Passport");
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (study) {
                sharedPrefs.edit().putInt("left", sharedPrefs.getInt("left", Integer.valueOf(sharedPrefs.getString("explode", "0"))) - 1).apply();
                input.setError(sharedPrefs.getString("explode", "0").equals("0") ? "初始密钥对时出现问题或此身份无法通过验证" : "还可以尝试 " + sharedPrefs.getInt("left", -1) + " 次");
                AppUtils.log("已尝试错误的密码");
            }
        }
        db.close();
    }

    /**
     * Unregisters the wipe listener before the activity closes, so later preference writes such as
     * removing "left" or the reset's clear() no longer reach this finishing screen.
     */
    @Override
    public void finish() {
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        super.finish();
    }

    /**
     * Reads the framework dimen "navigation_bar_height" from the android package. If that resource
     * is missing, getIdentifier returns 0 and getDimensionPixelSize throws
     * Resources.NotFoundException, which the try in onCreate turns into a toast.
     */
    public int getNavigationBarHeight() {
        if (!checkDeviceHasNavigationBar(this)) {
            return 0;
        }
        Resources resources = this.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    /**
     * Request code 0 is the first-run IntroActivity started by checkVersion. Coming back with no
     * "password" saved closes the lock screen, because there is nothing to verify against.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                if (PreferenceManager.getDefaultSharedPreferences(this).getString("password", null) == null) {
                    finish();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView, because a theme set after inflation would
        // not affect the views already created.
        AppUtils.applyTheme(this);
        checkVersion();
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Fires on every preference change, but acts only when "left" has reached zero or below
        // and "explode" is set to something other than "0". For example, with explode "3", the
        // third failed attempt stores 0 and triggers the reset. The AsyncTask shows a dialog that
        // cannot be cancelled, deletes data off the UI thread, and then reinitialises and
        // relaunches.
        sharedPrefs.registerOnSharedPreferenceChangeListener(prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // A missing "left" (removed on a successful unlock) means no failed attempts.
                if ((sharedPreferences.getInt("left", 1) <= 0) && !sharedPreferences.getString("explode", "0").equals("0")) {
                    new AsyncTask<Void, Void, Void>() {
                        ProgressDialog progressDialog;

                        @Override
                        protected Void doInBackground(Void... voids) {
                            clearAppData();
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            restartApp();
                        }

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            progressDialog = new ProgressDialog(VerifyActivity.this);
                            progressDialog.setMessage("正在重置...");
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        }

                        protected void clearAppData(Void... aVoid) {
                            // Deletes the parent of the files directory, which is the whole app
                            // data directory, and then clears every preference, including
                            // "password" and "version".
                            FileUtils.delete(getFilesDir().getParentFile());
                            sharedPrefs.edit().clear().apply();
                        }

                        protected void restartApp() {
                            super.onPostExecute(null);
                            ((MainApplication) getApplication()).initDatabase();
                            VerifyActivity.this.finish();
                            // The relaunched screen finds no "version" or "password", so
                            // checkVersion sends the user back to IntroActivity.
                            startActivity(new Intent(VerifyActivity.this, VerifyActivity.class));
                        }
                    }.execute();
                }
            }
        });
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            setContentView(R.layout.layout_verify_v2);
            statusText = (AppCompatTextView) findViewById(R.id.left);
            // The color is read before any error message recolors the text, so it is the layout's
            // default.
            textViewColor = statusText.getCurrentTextColor();
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
            // Sizes the spacer under the translucent status bar to f.鍚煎晩(this) plus 10 pixels, so
            // the toolbar sits below the status bar.
            findViewById(R.id.toolBar_space).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, f.鍚煎晩(this) + 10));
            setSupportActionBar(toolbar);
            // Only devices judged to have an on-screen navigation bar get the bottom spacer, sized
            // so the content is not covered by the bar.
            if (checkDeviceHasNavigationBar(this)) {
                View view = findViewById(R.id.space_for_navigationbar);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                layoutParams.height = getNavigationBarHeight();
                view.setLayoutParams(layoutParams);
            }
            View decor = getWindow().getDecorView();
            ViewGroup content = (ViewGroup) decor.findViewById(android.R.id.content);
            Drawable windowBackground = decor.getBackground();
            BlurView blurView = (BlurView) findViewById(R.id.blurToolbar);
            blurView.鍚煎晩(content).鍚煎晩(windowBackground).鍚煎晩(4.0F);
            swirlView = (SwirlView) findViewById(R.id.swirl);
            final WebView webView = (WebView) findViewById(R.id.bg_webview);
            // "disable_anim" defaults to true, so unless the user opts in, the WebView is
            // destroyed and a static asset image is shown. Otherwise the WebView loads the bundled
            // local page with JavaScript and DOM storage enabled. assets.open can throw
            // IOException, which the catch below reports.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("disable_anim", true)) {
                webView.setVisibility(View.GONE);
                webView.destroy();
                ImageView lowbg = (ImageView) findViewById(R.id.low_bg);
                lowbg.setVisibility(View.VISIBLE);
                lowbg.setImageBitmap(BitmapFactory.decodeStream(getResources().getAssets().open("verify_bg/images/bg01.webp")));
            } else {
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setAppCacheEnabled(true);
                webView.getSettings().setDomStorageEnabled(true);
                webView.loadUrl("file:///android_asset/verify_bg/index.html");
            }

            // When the fingerprint hardware is unavailable or the user turned fingerprint off,
            // this simulates a tap on the fingerprint panel so its click handler runs without user
            // input.
            if ((!FingerprintHelper.isFingerprintAvailable()) || !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("use_fingerprint", true))
                findViewById(R.id.ll_fingerprint).performClick();
            getSupportActionBar().setSubtitle(getString(R.string.sign_in));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "error in onCreate" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        // Destroys the background WebView so it stops loading and releases its resources with the
        // activity.
        WebView webView = (WebView) findViewById(R.id.bg_webview);
        webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling here stops the scan whenever the screen leaves the foreground; useCode also
        // calls onPause directly when switching to the password panel.
        if (signal != null)
            signal.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scanning happens only in fingerprint mode and on API 23 or later, where the
        // FingerprintManager callbacks used below exist.
        if ((!passwdmode) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            try {
                statusText.setText(getString(R.string.place_finger_now));
                statusText.setTextColor(textViewColor);
                swirlView.setVisibility(View.VISIBLE);
                // All three must hold to scan: fingerprint enabled in settings, a password already
                // saved, and usable hardware; otherwise the error branch at the end runs.
                if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("use_fingerprint", true) && (PreferenceManager.getDefaultSharedPreferences(this).getString("password", null) != null) && FingerprintHelper.isFingerprintAvailable()) {
                    swirlView.setState(SwirlView.State.ON);
                    if (signal != null)
                        signal.cancel();
                    CipherHelper cipherHelper = new CipherHelper();
                    if (cipherHelper.isAvailable()) {
                        // The cipher from CipherHelper is passed to authenticate along with a
                        // fresh CancellationSignal and flags 0.
                        FingerprintHelper.authenticate(cipherHelper.getCipher(), signal = new CancellationSignal(), 0, new FingerprintManager.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                                super.onAuthenticationError(errMsgId, errString);
                                // Shows the system's error text in red; this callback does not
                                // touch the attempt counter.
                                statusText.setText(errString);
                                statusText.setTextColor(Color.parseColor("#F44336"));
                            }

                            @Override
                            public void onAuthenticationFailed() {
                                swirlView.setState(SwirlView.State.ERROR);
                                // Uses the same countdown rule as a wrong password, so repeated
                                // fingerprint failures can also reach zero and trigger the wipe
                                // listener.
                                sharedPrefs.edit().putInt("left", sharedPrefs.getInt("left", Integer.valueOf(sharedPrefs.getString("explode", "0"))) - 1).apply();
                                statusText.setVisibility(View.VISIBLE);
                                statusText.setText(sharedPrefs.getString("explode", "0").equals("0") ? "此身份无法通过验证" : "还可以尝试 " + sharedPrefs.getInt("left", -1) + " 次");
                                statusText.setTextColor(Color.parseColor("#F44336"));
                                AppUtils.log("已尝试错误的指纹");
                            }

                            @Override
                            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                                super.onAuthenticationHelp(helpMsgId, helpString);
                                statusText.setText(helpString);
                                statusText.setTextColor(Color.parseColor("#F44336"));
                            }

                            @Override
                            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                                findViewById(R.id.swirl).setVisibility(View.GONE);
                                findViewById(R.id.fingerfrintdone).setVisibility(View.VISIBLE);
                                // Removing "left" resets the failure count, since a missing key
                                // later reads as the full "explode" allowance.
                                sharedPrefs.edit().remove("left").apply();
                                AppUtils.log("已使用指纹解锁Passport");
                                // Making the content view neither clickable nor focusable keeps
                                // taps from reaching it during the 800 ms success pause.
                                findViewById(android.R.id.content).setClickable(false);
                                findViewById(android.R.id.content).setFocusable(false);
                                statusText.setText("完美");
                                statusText.setTextColor(getResources().getColor(R.color.color_accent));
                                new Handler().postDelayed(new Runnable() {
                                    @TargetApi(Build.VERSION_CODES.M)
                                    @Override
                                    public void run() {
                                        try {
                                            // After the pause, a newly generated key is stored
                                            // before MainActivity opens. Throwable is caught so
                                            // that keystore failures show the reset-with-password
                                            // message instead of crashing.
                                            MainApplication.tooSimple().storeKey(new CipherHelper().generateKey());
                                            finish();
                                            startActivity(new Intent(VerifyActivity.this, MainActivity.class));
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                            swirlView.setState(SwirlView.State.ERROR);
                                            statusText.setText("无法解密，必须输入密码来重置\n参阅 https://help.example/fingerprint");
                                            statusText.setTextColor(Color.parseColor("#F44336"));
                                        }
                                    }
                                }, 800);
                            }
                        }, null);
                    } else {
                        // Shown when CipherHelper reports it cannot supply a cipher, so no scan
                        // starts.
                        statusText.setText("无法初始化 KeyStore 序列来启动指纹扫描\n参阅 https://help.example/fingerprint");
                        statusText.setTextColor(Color.parseColor("#F44336"));
                    }
                } else {
                    // Shown when fingerprint is disabled, no password is saved, or no usable
                    // hardware is found.
                    swirlView.setState(SwirlView.State.ERROR);
                    statusText.setText("没有找到可用的指纹设备或已被系统管理员禁用");
                    statusText.setTextColor(Color.parseColor("#F44336"));
                }
            } catch (Exception e) {
                // Any exception while setting up the scan is reported as a toast rather than
                // crashing the activity.
                Toast.makeText(getApplicationContext(), "error in fingerprint" + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Cross-fades the two panels over 200 ms. The synchronized modifier and the locked flag make
     * taps during a fade do nothing. passwdmode is flipped right after the animations start, so
     * when the fade-out ends, onResume already sees fingerprint mode and starts a scan, while
     * onPause cancels the scan when switching to password mode.
     */
    public synchronized void useCode(View view) {
        if (!locked) {
            try {
                locked = true;
                // Hides the soft keyboard on open and pans instead of resizing, so the panels keep
                // their layout during the switch.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                final View passcodeLayout = findViewById(R.id.ll_passcode);
                final View fingerprintLayout = findViewById(R.id.ll_fingerprint);
                if (passwdmode) {
                    fingerprintLayout.setVisibility(View.VISIBLE);
                    fingerprintLayout.setAlpha(0f);
                    fingerprintLayout.animate().setDuration(200).alpha(1f).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            fingerprintLayout.clearAnimation();
                            // Hides the success checkmark, so returning to fingerprint mode shows
                            // the swirl again.
                            findViewById(R.id.fingerfrintdone).setVisibility(View.GONE);
                            locked = false;
                            super.onAnimationEnd(animation);
                        }
                    });
                    passcodeLayout.animate().setDuration(200).alpha(0f).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            passcodeLayout.setVisibility(View.GONE);
                            passcodeLayout.clearAnimation();
                            // Restarts fingerprint scanning only after the password panel has
                            // fully faded out.
                            onResume();
                        }
                    });
                } else {
                    passcodeLayout.setVisibility(View.VISIBLE);
                    passcodeLayout.setAlpha(0f);
                    passcodeLayout.animate().setDuration(200).alpha(1f).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            passcodeLayout.clearAnimation();
                            // Focus moves to the password panel only after it has fully faded in.
                            passcodeLayout.requestFocus();
                            locked = false;
                            super.onAnimationEnd(animation);
                        }
                    });
                    fingerprintLayout.animate().setDuration(200).alpha(0f).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            fingerprintLayout.clearAnimation();
                            fingerprintLayout.setVisibility(View.GONE);
                            // Calling onPause here cancels the active fingerprint scan once the
                            // fingerprint panel is hidden.
                            onPause();
                        }
                    });
                }
                passwdmode = !passwdmode;
                final MaterialEditText passwordField = (MaterialEditText) findViewById(R.id.et_pw);
                com.mcxiaoke.next.utils.AndroidUtils.hideSoftKeyboard(this, passwordField);
                // Clears the field on every toggle, so typed text never carries over between
                // modes.
                passwordField.setText("");
                passwordField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                // Setting a new key listener replaces the one from the previous toggle, so
                // enterHandled starts false each time. Submitting with study set to true means a
                // wrong password counts against "left".
                passwordField.setOnKeyListener(new View.OnKeyListener() {

                    boolean enterHandled = false;

                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            // Enter fires twice (down and up); only the second one submits
                            enterHandled = !enterHandled;
                            if (!enterHandled) {
                                processCode(true, passwordField);
                            }
                            // Returning true consumes both Enter events, so the field never
                            // inserts a newline.
                            return true;
                        }
                        return false;
                    }
                });
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "error in usecode" + e.getMessage(), Toast.LENGTH_LONG).show();
                // locked is cleared here because the animation callbacks that normally reset it
                // may never run after a failure, and without this every later tap would be
                // ignored.
                locked = false;
            }
        }
    }
}
