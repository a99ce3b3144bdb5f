/*
 * Runs the main screen. It swaps BaseFragment screens into one container, drives the search box
 * from the current fragment, and opens the add and settings screens for results. The static
 * canlock flag decides whether onPause sends the app back to verification. Back moves from a
 * password list to the tag list when tags exist, before leaving. Result 1 from the add screen
 * refreshes or recreates the screen, and result 1 from settings restarts to verify.
 */
package cn.jalnevan.passport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.jalnevan.app.PasswordGenerateDialog;
import cn.jalnevan.base.BaseFragment;
import cn.jalnevan.base.PasswordShowcaseBaseFragment;
import cn.jalnevan.fragment.AllPasswordFragment;
import cn.jalnevan.fragment.NoPasswordFragment;
import cn.jalnevan.fragment.TagFragment;
import cn.jalnevan.utils.AppUtils;

import com.tapadoo.alerter.Alerter;

public class MainActivity extends AppCompatActivity {
    public FloatingActionButton fab;
    /**
     * Static flag that lets onPause lock the app. It is cleared before opening the add or settings
     * screens and before recreate, and set again in onActivityResult and onCreate.
     */
    private static boolean canlock = true;
    /**
     * Null until onPostCreate shows the first fragment, so the search watcher checks it first.
     */
    BaseFragment nowFragment;

    /**
     * Returns true to let the system back action proceed. When a password list is showing and the
     * tags table has rows, it shows TagFragment and consumes the press.
     */
    private boolean back() {
        boolean back = true;
        if (nowFragment instanceof PasswordShowcaseBaseFragment && MainApplication.database.query("tags").getCount() > 0) {
            fragment(new TagFragment());
            back = false;
        }
        return back;
    }

    /**
     * Request code 0 marks add results. The flag is cleared just after starting, before the
     * asynchronous pause as the add screen covers this one, so that pause does not lock.
     */
    public static void insert(int id, Activity activity) {
        Intent intent = new Intent(activity, AddPassActivity.class);
        intent.putExtra("position", id);
        activity.startActivityForResult(intent, 0);
        canlock = false;
    }

    private void showNewPassword() {
        new PasswordGenerateDialog(this, nowFragment.getSnackView()).show();
    }

    /**
     * Click variant that ignores whether the press was consumed.
     */
    public void back(View v) {
        back();
    }

    /**
     * Password list fragments switch the search icon to a back arrow. A requested TagFragment is
     * redirected once when passwords exist but no tags do. For example, with 3 passwords and 0
     * tags, AllPasswordFragment is shown instead. With 0 passwords, TagFragment is kept.
     */
    public void fragment(BaseFragment fragment) {
        if (fragment instanceof PasswordShowcaseBaseFragment) {
            ((ImageButton) findViewById(R.id.iv_search)).setImageResource(R.drawable.ic_arrow_back_white_24dp);
        }
        if (fragment instanceof TagFragment && MainApplication.database.query("password").getCount() > 0 && MainApplication.database.query("tags").getCount() == 0) {
            BaseFragment frag = new AllPasswordFragment();
            fragment(frag);
        } else {
            nowFragment = fragment;
            FragmentManager fm = getSupportFragmentManager();
            AppCompatEditText et = (AppCompatEditText) findViewById(R.id.et_search);
            // Filterable fragments get an enabled box whose hint is the search label followed by
            // their title. Others get a disabled box.
            if (nowFragment.canFilter()) {
                et.setEnabled(true);
                et.setHint(getString(R.string.search) + nowFragment.getTitle());
            } else {
                et.setEnabled(false);
                et.setHint(R.string.search_unavailable);
            }
            // Clearing runs after nowFragment is assigned, so the watcher sends an empty filter to
            // the new fragment rather than the old one.
            et.setText("");
            findViewById(R.id.tv_notice).setVisibility(View.GONE);
            FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(fragment instanceof TagFragment ? FragmentTransaction.TRANSIT_FRAGMENT_CLOSE : FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.replace(R.id.fl_main, fragment);
            ft.commit();
        }
    }

    public void how(View view) {
        AboutActivity.showPolicyDialog(this);
    }

    public void insert(View v) {
        insert(-1, this);
    }

    /**
     * canlock is restored before anything else, so a later pause locks again. Results other than 1
     * return early and skip super. For request 0, a non-empty cursor refreshes the current
     * fragment, and an empty one recreates the activity so onPostCreate picks the first fragment
     * again. Case 1 has no break and falls into default, which only breaks.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        canlock = true;
        switch (requestCode) {
            case 0:
                if (resultCode == 1) {
                    Cursor cursor;
                    if (nowFragment instanceof PasswordShowcaseBaseFragment) {
                        cursor = ((PasswordShowcaseBaseFragment) nowFragment).onCursor();
                    } else {
                        cursor = MainApplication.database.query("password");
                    }
                    if (cursor.getCount() != 0) {
                        nowFragment.onRefresh();
                    } else {
                        recreate();
                    }
                    cursor.close();
                    showTip(getString(R.string.saved));
                } else {
                    return;
                }
                break;
            case 1:
                if (resultCode == 1) {
                    ((MainApplication) getApplication()).restartToVerify();
                    Toast.makeText(getApplicationContext(), getString(R.string.applied), Toast.LENGTH_LONG).show();
                } else {
                    return;
                }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {
        if (back())
            super.onBackPressed();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // recreate() cleared canlock only for its own pause; the new instance locks again.
        canlock = true;
        // FLAG_SECURE is on by default and blocks screenshots and the preview in recent apps.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("secure", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_main);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        AppUtils.init(this);
        setSupportActionBar((Toolbar) findViewById(R.id.tb_main));
        getSupportActionBar().setSubtitle(getString(R.string.passwords));
        ((EditText) findViewById(R.id.et_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only afterTextChanged acts. It forwards the whole text to the current fragment
                // when that fragment accepts filtering.
                if (nowFragment != null && nowFragment.canFilter()) {
                    nowFragment.onFilter(editable.toString());
                }
            }
        });
    }

    @Override protected void onPause() {
        super.onPause();
        // Both the flag and the lock_when_lost_focus preference, default true, must hold for a
        // pause to trigger verification.
        if (canlock && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("lock_when_lost_focus", true))
            ((MainApplication) getApplication()).restartToVerify();
    }

    @Override protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the views exist. With passwords stored, fragment() may still turn TagFragment
        // into AllPasswordFragment when there are no tags.
        if (MainApplication.database.query("password").getCount() > 0) {
            fragment(new TagFragment());
        } else {
            fragment(new NoPasswordFragment());
        }
    }

    /**
     * The database is initialised again before the restart. canlock is cleared so the pause during
     * recreation doesn't trigger a lock; onCreate sets it again.
     */
    @Override public void recreate() {
        ((MainApplication) getApplication()).initDatabase();
        canlock = false;
        super.recreate();
    }

    public void setting(View view) {
        Intent intent = new Intent(this, SettingsActivity.class);
        // Request code 1 marks settings results. As with insert, canlock is cleared so the pause
        // while settings is open does not lock.
        startActivityForResult(intent, 1);
        canlock = false;
    }

    public void showTip(String tip) {
        // Chains the tip, a fixed line of text, a drawable and a colour resource into an Alerter
        // for this activity, ending with the no-argument call.
        Alerter.create(this).鍚煎晩(tip).楦("轻触此处来关闭").楦(R.drawable.ic_done_all_teal_500_48dp).鍚煎晩(R.color.color_accent).鍚煎晩();
    }
}
