/*
 * Screen for creating or editing a password entry, hosting either a plain-pass or an OAuth-pass
 * detail page in one container. If the stored key is not valid, onCreate only shows a fingerprint
 * dialog and rebuilds the activity after success. Otherwise it reads an optional pass to edit,
 * gathers prefill values from shared text, a Base64 JSON URI fragment or a package name, and shows
 * the fragment matching the pass type. Tabs switch between the two page types only when creating a
 * new pass. The fab ensures the key is loaded and calls collapse() on whichever page showFragment
 * last installed.
 */
package cn.jalnevan.passport.ui.activities.add;

import support.logging.core.Logger;
import com.google.gson.Gson;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.base.activity.AbsActivity;
import cn.jalnevan.passport.base.showcase.BasePass;
import cn.jalnevan.passport.data.pass.OAuthPass;
import cn.jalnevan.passport.db.MainDBHelper;
import cn.jalnevan.passport.db.PassportDatabaseWrapper;
import cn.jalnevan.passport.db.room.structures.Passwords;
import cn.jalnevan.passport.fragment.newpass.NewPassAddPassFragment;
import cn.jalnevan.passport.fragment.newpass.OAuthPassAddPassFragment;
import cn.jalnevan.passport.io.PassportSerializable;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import app.util.PassportUtils;
import app.passport.db.migration.FingerprintKeyManager;
import app.page.detail.DetailPageBase;
import app.passport.reset.FingerprintAuthDialog;

import com.mcxiaoke.next.utils.AndroidUtils;

public class AddPassActivity extends AbsActivity {

  /**
   * Set only by showFragment; the fab handler calls collapse() on it, so it must be assigned
   * before the fab can be pressed.
   */
  public DetailPageBase currentFragment;

  /**
   * Records the page and replaces whatever occupies the container; commit() schedules the swap, so
   * the new page appears after the current call returns.
   */
  public void showFragment(DetailPageBase fragment) {
    currentFragment = fragment;
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    // close transition for a new pass, open transition otherwise
    transaction.setTransition(fragment instanceof NewPassAddPassFragment ? FragmentTransaction.TRANSIT_FRAGMENT_CLOSE : FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    transaction.replace(R.id.fl_add_pass, fragment);
    transaction.commit();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    getWindow().setStatusBarColor(getColor(R.color.color_statusbar_active));

    if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("secure", true)) {
      // The "secure" preference defaults to true, so screenshots and screen previews of this
      // window are blocked unless the user turned it off.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    if (!PassportApp.getKeyHolder().isKeyValid()) {
      FingerprintAuthDialog dialog = new FingerprintAuthDialog(this, new FingerprintAuthDialog.AuthCallback() {
        @Override
        public void onSuccess() {
          // recreate() runs onCreate again, which re-checks the key and now takes the setup
          // branch.
          recreate();
        }

        @Override
        public void onCancel() {
          AddPassActivity.this.finish();
        }
      });
      dialog.show();
    } else {
      try {
        setContentView(R.layout.activity_add);
        PassportUtils.applyWindowFlags(this);
        // The result stays cancelled unless something later replaces it, so leaving without saving
        // reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        setSupportActionBar((Toolbar) findViewById(R.id.tb));

        BasePass pass = null;

        try {
          // A missing extra makes the cast and call throw, which leaves pass null and puts the
          // screen in new-pass mode.
          pass = ((PassportSerializable) getIntent().getSerializableExtra("passport")).getPass();
        } catch (Exception e) {
          // no existing pass to edit
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
          actionBar.setDisplayHomeAsUpEnabled(true);
          actionBar.setTitle(R.string.edit);
          actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }
        findViewById(R.id.fab).setOnClickListener((v) -> {
          TextInputLayout til = findViewById(R.id.et_name);
          til.requestFocus();
          // Focusing the name field first moves focus off the page's inputs before the keyboard is
          // hidden.
          AndroidUtils.hideSoftKeyboard(this, til.getEditText());

          try {
            // The key may have expired since onCreate, so it is reloaded with a fresh decrypt
            // cipher before saving.
            if (!PassportApp.getKeyHolder().isKeyValid())
              PassportApp.getKeyHolder().loadKey(new FingerprintKeyManager().createDecryptCipher());
            currentFragment.collapse();
          } catch (Exception e) {
            Logger.error(e, "Error occurred in editing");
            PassportUtils.showDialog(this, "无法保存数据", "以下信息用于调试：\n" + e.toString(), null);
          }
        });
        TabLayout tabs = findViewById(R.id.tab_add);
        // Example: editing an existing pass, or having "disable_user" set to true, hides the tabs,
        // so the page type cannot be switched.
        tabs.setVisibility(pass == null && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("disable_user", false) ? View.VISIBLE : View.GONE);
        // The listener below needs an effectively final copy of pass.
        BasePass finalPass = pass;
        ((TabLayout) findViewById(R.id.tab_add)).addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
          @Override
          public void onTabReselected(TabLayout.Tab tab) {
          }

          @Override
          public void onTabSelected(TabLayout.Tab tab) {
            Bundle b = new Bundle();

            DetailPageBase df;

            // Pages built here get only the passport argument, not the prefill extras gathered
            // later in onCreate; positions other than 0 and 1 show nothing new.
            switch (tab.getPosition()) {
              case 0:
                b.putSerializable("passport", new PassportSerializable(finalPass));
                df = new NewPassAddPassFragment();
                df.setArguments(b);
                showFragment(df);
                break;
              case 1:
                b.putSerializable("passport", new PassportSerializable(finalPass));
                df = new OAuthPassAddPassFragment();
                df.setArguments(b);
                showFragment(df);
                break;
            }

            AndroidUtils.hideSoftKeyboard(AddPassActivity.this, ((TextInputLayout) findViewById(R.id.et_name)).getEditText());
          }

          @Override
          public void onTabUnselected(TabLayout.Tab tab) {
          }
        });

        DetailPageBase df;
        PassportDatabaseWrapper mHelper = MainDBHelper.createWrapper(this);
        Cursor c = null;
        if (pass != null) {
          // Only runs when editing, using the id of the pass read from the intent.
          c = mHelper.getReadableDatabase().query("SELECT `alias` FROM password WHERE _id=" + pass.getId() + " LIMIT 1");
          c.moveToFirst();
        }

        Bundle b = new Bundle();

        try {
          // Shared plain text is taken as the entry's URL.
          if (getIntent().hasExtra(Intent.EXTRA_TEXT))
            b.putString("extra_url", getIntent().getStringExtra(Intent.EXTRA_TEXT));
          if (getIntent().getData() != null) {
            String data = getIntent().getData().getFragment();
            // The URI fragment is decoded as URL-safe Base64 and parsed as JSON into a Passwords
            // record; any parse failure is only logged, keeping whatever keys were already set.
            Passwords passwords = new Gson().fromJson(new String(Base64.decode(data, Base64.URL_SAFE)), Passwords.class);
            b.putString("extra_un", passwords.user);
            b.putString("extra_pw", passwords.pw);
            ((TextInputLayout) findViewById(R.id.et_name)).getEditText().setText(passwords.name);
          }
        } catch (Exception e) {
          Logger.error(e, "Error while parsing shared data");
        }
        // A package-name extra overrides the earlier URL, user and password values with the
        // intent's own extras, then fills the name field with that app's label; an unknown package
        // is logged after the extras are already stored.
        if (getIntent().hasExtra("extra_pn")) {
          try {
            b.putString("extra_url", getIntent().getStringExtra("extra_url"));
            b.putString("extra_un", getIntent().getStringExtra("extra_un"));
            b.putString("extra_pw", getIntent().getStringExtra("extra_pw"));
            b.putString("extra_pn", getIntent().getStringExtra("extra_pn"));
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getIntent().getStringExtra("extra_pn"), PackageManager.GET_META_DATA);
            ((TextInputLayout) findViewById(R.id.et_name)).getEditText().setText(ai.loadLabel(getPackageManager()));
          } catch (Exception e) {
            Logger.error(e, "");
          }
        }

        if (pass instanceof OAuthPass) {
          // Selecting a tab can fire the listener above, which shows a page without the prefill
          // extras; the showFragment call below comes later and replaces it with one carrying the
          // full bundle b.
          tabs.getTabAt(1).select();

          b.putSerializable("passport", new PassportSerializable(pass));
          df = new OAuthPassAddPassFragment();
          df.setArguments(b);
          showFragment(df);
        } else {
          tabs.getTabAt(0).select();
          b.putSerializable("passport", new PassportSerializable(pass));
          df = new NewPassAddPassFragment();
          df.setArguments(b);
          showFragment(df);
        }
        if (c != null)
          c.close();
      } catch (Exception e) {
        // Any failure while building the screen logs, shows a toast asking to confirm the password
        // in Passport, and closes the activity.
        Logger.error(e, "需要在 Passport 中确认密码");
        Toast.makeText(this, "需要在 Passport 中确认密码", Toast.LENGTH_LONG).show();
        finish();
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The home button shows a close icon here and finishes without saving, leaving the cancelled
    // result in place.
    if (item.getItemId() == android.R.id.home)
      finish();
    return super.onOptionsItemSelected(item);
  }
}
