/*
 * Hosts the add and edit screen, swapping two entry fragments in one container and sending the
 * floating button's tap to whichever fragment is current. The "position" extra is a row id in the
 * password table, or -1 for a new entry. A row with a non-null alias opens the second, OAuth
 * fragment, and any other row opens the first. The tab strip switches fragments only for new
 * entries. Any exception during setup shows a toast and finishes the screen.
 */
package cn.jalnevan.passport;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.jalnevan.cipher.CipherHelper;
import cn.jalnevan.app.PasswordGenerateDialog;
import cn.jalnevan.base.AddPassBaseFragment;
import cn.jalnevan.database.DatabaseAccess;
import cn.jalnevan.fragment.newpass.NewPassFragment;
import cn.jalnevan.fragment.newpass.OAuthPassFragment;
import cn.jalnevan.utils.AppUtils;

import com.gigamole.navigationtabstrip.NavigationTabStrip;
import com.rengwuxian.materialedittext.MaterialEditText;

public class AddPassActivity extends AppCompatActivity {
    /**
     * Set only by fragment(). The floating button calls onSubmit on it, so it must be set before
     * the user can tap; every successful onCreate sets it.
     */
    AddPassBaseFragment nowFragment;

    /**
     * Records the new fragment first, so a later submit goes to it. The replace transaction is
     * committed asynchronously. NewPassFragment gets the close transition and any other fragment
     * the open one, so returning to the first tab animates backwards.
     */
    public void fragment(AddPassBaseFragment fragment) {
        nowFragment = fragment;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(fragment instanceof NewPassFragment ? FragmentTransaction.TRANSIT_FRAGMENT_CLOSE : FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.fl_add_pass, fragment);
        ft.commit();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Stores a key generated by CipherHelper through MainApplication when none is stored
            // yet, before the layout is built.
            if (MainApplication.getStoredPassword() == null) {
                MainApplication.getInstance().savePassword(new CipherHelper().generateKey());
            }
            setContentView(R.layout.activity_add);
            AppUtils.init(this);
            // The default result is 0. MainActivity acts only on result 1, so closing without
            // saving leaves its list untouched.
            setResult(0);
            setSupportActionBar((Toolbar) findViewById(R.id.tb));
            int position = getIntent().getIntExtra("position", -1);
            ActionBar sab = getSupportActionBar();
            if (sab != null) {
                sab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
                sab.setDisplayHomeAsUpEnabled(true);
                sab.setDisplayShowTitleEnabled(false);
                sab.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
                sab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_primary)));
            }
            final NavigationTabStrip tab_add_pass = (NavigationTabStrip) findViewById(R.id.add_pass_tab);
            findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Moves focus to the name field and hides the keyboard for it before handing
                    // the submit to the current fragment.
                    EditText et_name = ((EditText) findViewById(R.id.et_name));
                    et_name.requestFocus();
                    com.mcxiaoke.next.utils.AndroidUtils.hideSoftKeyboard(AddPassActivity.this, et_name);
                    nowFragment.onSubmit();
                }
            });
            // Hidden when editing an existing row or when the disable_user preference is true.
            // INVISIBLE keeps its layout space, so the form does not shift.
            if (position != -1 || PreferenceManager.getDefaultSharedPreferences(this).getBoolean("disable_user", false)) {
                tab_add_pass.setVisibility(View.INVISIBLE);
            } else {
                tab_add_pass.setVisibility(View.VISIBLE);
            }
            tab_add_pass.setOnTabStripSelectedIndexListener(new NavigationTabStrip.OnTabStripSelectedIndexListener() {
                @Override public void 楦(String title, int index) {
                }

                // Both tabs pass id -1 and so start an empty entry: index 0 uses NewPassFragment
                // and index 1 uses OAuthPassFragment. Any other index only hides the keyboard.
                @Override public void 鍚煎晩(String title, int index) {
                    Bundle bundle = new Bundle();
                    switch (index) {
                        case 0:
                            bundle.putInt("id", -1);
                            NewPassFragment newPassFragment = new NewPassFragment();
                            newPassFragment.setArguments(bundle);
                            fragment(newPassFragment);
                            break;
                        case 1:
                            bundle.putInt("id", -1);
                            OAuthPassFragment oAuthPassFragment = new OAuthPassFragment();
                            oAuthPassFragment.setArguments(bundle);
                            fragment(oAuthPassFragment);
                            break;
                        default:
                            break;
                    }
                    com.mcxiaoke.next.utils.AndroidUtils.hideSoftKeyboard(AddPassActivity.this, (MaterialEditText) findViewById(R.id.et_name));
                }
            });
            SQLiteDatabase mDb = DatabaseAccess.getInstance(this).getReadableDatabase();
            // Fetches at most one alias for _id = position. For example, with position -1 the
            // short-circuit on position != -1 skips reading the cursor and opens NewPassFragment
            // with id -1. With position 5, an alias of null gives NewPassFragment with id 5, and a
            // non-null alias selects tab 1 and opens OAuthPassFragment. If no row 5 exists,
            // reading the empty cursor throws, and the catch shows the toast and finishes.
            Cursor cursor = mDb.query("password", new String[]{"alias",}, "_id=?", new String[]{String.valueOf(position)}, null, null, null, "1");
            cursor.moveToFirst();
            if (position != -1 && cursor.getString(cursor.getColumnIndex("alias")) != null) {
                tab_add_pass.setTabIndex(1);
                Bundle bundle = new Bundle();
                bundle.putInt("id", position);
                OAuthPassFragment oAuthPassFragment = new OAuthPassFragment();
                oAuthPassFragment.setArguments(bundle);
                fragment(oAuthPassFragment);
            } else {
                tab_add_pass.setTabIndex(0);
                Bundle bundle = new Bundle();
                bundle.putInt("id", position);
                NewPassFragment frag = new NewPassFragment();
                frag.setArguments(bundle);
                fragment(frag);
            }
            cursor.close();
        } catch (Exception e) {
            // Every setup failure ends here. The user sees a toast and the screen finishes, so no
            // half-built form is left open.
            e.printStackTrace();
            Toast.makeText(this, "需要在 Passport 中确认密码", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // The generator item always shows as an icon. Its dialog is anchored to the fragment
        // container. Returning false lets the item go on to normal menu handling.
        MenuItem pass = menu.add(R.string.password_generator);
        pass.setIcon(R.drawable.ic_code_white_24dp).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem item) {
                new PasswordGenerateDialog(AddPassActivity.this, findViewById(R.id.fl_add_pass)).show();
                return false;
            }
        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The close icon acts as home. Finishing here leaves the result at 0.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
