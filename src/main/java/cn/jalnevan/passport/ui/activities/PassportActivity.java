/*
 * Runs the app's main screen: a search bar, a bottom navigation bar, a main fragment area and, in
 * landscape, a left bar. Picking a bottom item builds a BasePassportPage controller, and
 * setController installs it; fragment switches are accepted only from the controller currently
 * installed. Text typed in the search field is passed to the controller on each edit when its
 * search is enabled, and on Enter it is parsed and run through Commander. The static
 * returningFromChild flag is set in onResume and cleared before child screens or a recreate, and
 * onPause clears the application's key only while it is set. Local broadcasts swap the search-bar
 * icon, and dispatchSyncBroadcast hands sync status to a PeldefenStatusFragment.
 */
package cn.jalnevan.passport.ui.activities;

import support.logging.core.Logger;

import com.mcxiaoke.next.utils.AndroidUtils;
import com.mcxiaoke.next.utils.StringUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.base.activity.AbsActivity;
import cn.jalnevan.passport.base.showcase.BasePass;
import cn.jalnevan.passport.data.model.PeldefenBroadcast;
import cn.jalnevan.passport.io.Commander;
import cn.jalnevan.passport.io.PassportSerializable;
import cn.jalnevan.passport.receivers.local.PeldefenReceiver;
import cn.jalnevan.passport.services.PeldefenService;
import cn.jalnevan.passport.ui.activities.add.AddPassActivity;
import cn.jalnevan.passport.widget.FloatingActionButton;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import androidx.fragment.app.FragmentManager;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import app.util.DialogHelper;
import app.util.PassportUtils;
import app.page.base.BasePassportPage;
import app.page.contract.SettingsPassportPage;
import app.page.contract.DefaultShowcaseNavigator;
import app.page.contract.CloudPassportPage;
import app.page.contract.FavoritesShowcaseNavigator;
import app.page.contract.TfaShowcaseNavigator;
import app.page.detail.PageContent;
import app.page.detail.PageMarker;
import app.lists.base.CursorListFragment;
import app.peldefen.ui.left.PeldefenStatusFragment;

/**
 * T bounds the fragments for the main area (fl_main), and V bounds those for the left bar
 * (fl_left_bar), which must also be PageMarker.
 */
public class PassportActivity<T extends Fragment & PageContent, V extends Fragment & PageMarker & PageContent> extends AbsActivity {
    /**
     * Static, so it is shared by every instance. It is true after onResume or onActivityResult,
     * and false after a child screen is requested or during recreate, so that the onPause that
     * follows keeps the key.
     */
    public static boolean returningFromChild = false;
    /**
     * Last fragment placed in the left bar. It is only assigned in landscape, is used to skip
     * replacing a fragment with one of the same class, and is the fallback target in
     * dispatchSyncBroadcast.
     */
    public PageMarker currentFragment;
    @BindView(R.id.bottom_navigation_bar)
    @SuppressWarnings(value = "all")
    public BottomNavigationView bottomNavigationBar;
    @BindView(R.id.et_search)
    @SuppressWarnings(value = "all")
    public AppCompatEditText et_search;
    @BindView(R.id.viewflipper)
    @SuppressWarnings(value = "all")
    public ViewFlipper viewFlipper;
    @BindView(R.id.fab)
    @SuppressWarnings(value = "all")
    public FloatingActionButton fab;
    @BindView(R.id.iv_search)
    @SuppressWarnings(value = "all")
    public ImageView iv_icon;
    /**
     * Controller for the selected bottom item. It stays null until setupBottomNavigation selects
     * the first item.
     */
    public BasePassportPage controller;
    public FragmentManager fragmentManager;
    public Commander commander;
    /**
     * Search-bar icon held while the search look is active. applySearchBarTheme(false) puts it
     * back and sets this to null.
     */
    public Drawable savedIcon;
    public IconChangeReceiver iconReceiver;
    public PeldefenReceiver peldefenReceiver;

    /**
     * Static, so a page can change the icon without a reference to the activity. The resource id
     * travels in the "id" extra, and IconChangeReceiver shows it, falling back to the error icon
     * when the extra is missing.
     */
    public static void sendChangeIconBroadcast(int resId) {
        Intent intent = new Intent();
        // Sent through LocalBroadcastManager, so only receivers in this app's own process get it.
        intent.setPackage(PassportApp.getInstance().getPackageName());
        intent.putExtra("id", resId);
        intent.setAction("cn.jalnevan.passport.action.change_icon");
        LocalBroadcastManager.getInstance(PassportApp.getInstance()).sendBroadcast(intent);
    }

    /**
     * Accessor the Enter key listener uses to reach this activity's Commander, which setupSearch
     * creates.
     */
    public static Commander getCommander(PassportActivity activity) {
        return activity.commander;
    }

    /**
     * Both texts are optional: a null title leaves the layout without a hint, and a null value
     * leaves the field empty.
     */
    public static TextInputLayout createInputLayout(Context context, String title, String value) {
        TextInputLayout layout = new TextInputLayout(context);
        TextInputEditText editText = new TextInputEditText(context);
        layout.addView(editText);
        if (title != null)
            layout.setHint(title);
        if (value != null) {
            editText.setText(value);
        }
        return layout;
    }

    /**
     * @param pass 要编辑的密码本
     * @return 打开编辑界面的Intent
     */
    public static Intent createAddPassIntent(BasePass pass, Context context) {
        // The pass is wrapped in a PassportSerializable under the "passport" key. The flag is
        // cleared here because the caller is expected to start this intent next.
        Intent intent = new Intent(context, AddPassActivity.class);
        Bundle data = new Bundle();
        PassportSerializable passportSerializable = new PassportSerializable(pass);
        data.putSerializable("passport", passportSerializable);
        intent.putExtras(data);
        returningFromChild = false;
        return intent;
    }

    public static void startPeldefenActivity(Context context) {
        Intent intent = new Intent();
        // Targets an activity in another package by explicit class name. The flag is cleared so
        // that the onPause caused by leaving keeps the key.
        intent.setClassName("cn.jalnevan.peldefen", "cn.jalnevan.peldefen.activities.MainActivity");
        returningFromChild = false;
        context.startActivity(intent);
    }

    /**
     * Enters search mode: the hint is shown disabled with the given title, setCanShow(false) stops
     * the fab from coming back, the bottom bar is hidden, the active look is applied and the
     * controller is paused. resetToController undoes each of these steps.
     */
    public void enterSearch(String title) {
        updateSearchHint(false, title);
        fab.setCanShow(false);
        fab.hide();
        bottomNavigationBar.setVisibility(View.GONE);
        applySearchBarTheme(true);
        getController().onPause();
    }

    /**
     * Returns whether the default back action should still run. A focused search field only loses
     * focus and the keyboard and returns false; otherwise the controller decides.
     */
    public final boolean handleBack() {
        if (et_search.isFocused()) {
            et_search.clearFocus();
            AndroidUtils.hideSoftKeyboard(this, et_search);
            return false;
        } else {
            return getController().onBackPressed();
        }
    }

    /**
     * The left bar exists only in landscape, so in portrait nothing happens, and currentFragment
     * is left unchanged.
     */
    public void switchLeftFragment(BasePassportPage forController, V fragment, int transition) {
        if (forController != getController()) {
            throw new IllegalStateException("You must change fragment from " + getController().getClass().getSimpleName() + " Or you must change your controller first.");
        }
        if (!isLandscape()) {
            return;
        }
        // Compares class names rather than instances, so a new object of the class already shown
        // is dropped. This is why setController can ask for a new status fragment each time.
        if (currentFragment != null && fragment.getClass().getName().equals(currentFragment.getClass().getName())) {
            return;
        }
        et_search.clearFocus();
        AndroidUtils.hideSoftKeyboard(this, et_search);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(transition);
        transaction.replace(R.id.fl_left_bar, fragment);
        transaction.commit();
        // Recorded after commit is queued, so later calls compare against this fragment even
        // before the transaction runs.
        currentFragment = fragment;
    }

    /**
     * Unlike the left bar, there is no same-class check, so every call replaces fl_main. The hint
     * takes its title from the incoming fragment and its enabled state from the controller.
     */
    public final synchronized void switchMainFragment(BasePassportPage forController, T fragment, int transition) {
        if (forController != getController()) {
            throw new IllegalStateException("You must change fragment from " + getController().getClass().getSimpleName() + " Or you must change your controller first.");
        }
        updateSearchHint(getController().isSearchEnabled(), fragment.getTitle(this));
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(transition);
        transaction.replace(R.id.fl_main, fragment);
        transaction.commit();
    }

    /**
     * Uses the transition the fragment chooses for itself.
     */
    public void showMainFragment(BasePassportPage forController, T fragment) {
        switchMainFragment(forController, fragment, fragment.getTransition());
    }

    /**
     * Leaves search mode. The selected fragment must implement PageContent or the cast throws. The
     * fab is shown again only when the controller can add.
     */
    public void resetToController() {
        updateSearchHint(getController().isSearchEnabled(), ((PageContent) getController().getSelectedFragment()).getTitle(this));
        fab.setCanShow(getController().canAdd());
        if (getController().canAdd()) {
            fab.show();
        }
        bottomNavigationBar.setVisibility(View.VISIBLE);
        applySearchBarTheme(false);
        getController().onEnter();
    }

    public BasePassportPage getController() {
        return controller;
    }

    public boolean isLandscape() {
        return PassportUtils.isLandscape(this);
    }

    public void back(View view) {
        handleBack();
    }

    /**
     * Without the sync app there is nothing to update, so the broadcast is ignored.
     */
    public void dispatchSyncBroadcast(PeldefenBroadcast broadcast) {
        if (!((PassportApp) getApplication()).hasSyncApp) {
            return;
        }
        PeldefenStatusFragment fragment;
        // The cloud page's selected fragment takes priority over the left bar. If neither is a
        // PeldefenStatusFragment, the broadcast is dropped.
        if (getController() instanceof CloudPassportPage && getController().getSelectedFragment() instanceof PeldefenStatusFragment) {
            fragment = (PeldefenStatusFragment) getController().getSelectedFragment();
        } else if (currentFragment instanceof PeldefenStatusFragment) {
            fragment = (PeldefenStatusFragment) currentFragment;
        } else {
            return;
        }
        fragment.setBroadcast(broadcast);
    }

    /**
     * Click handler for the fab. The flag is cleared before add() so that opening the add screen
     * does not clear the key.
     */
    public void getEditIntent(View view) {
        // When the controller can add, the flag is cleared and its add screen opened. Otherwise
        // the fab is only hidden.
        if (getController().canAdd()) {
            returningFromChild = false;
            getController().add();
        } else {
            fab.hide();
        }
    }

    /**
     * Builds the hint in three ways. Enabled with hint "h": the search string formatted with "h".
     * Disabled with null: the unavailable string. Disabled with "h": the app name, a space, then
     * "h". Focus and keyboard are dropped first in every case.
     */
    public void updateSearchHint(boolean enabled, String hint) {
        et_search.clearFocus();
        AndroidUtils.hideSoftKeyboard(this, et_search);
        AppCompatEditText view = findViewById(R.id.et_search);
        String newHint;
        if (enabled) {
            view.setEnabled(true);
            newHint = getString(R.string.search, hint);
        } else {
            view.setEnabled(false);
            if (hint == null) {
                newHint = getString(R.string.search_unavailable);
            } else
                newHint = String.format("%s %s", getString(R.string.app_name), hint);
        }
        view.setHint(newHint);
    }

    /**
     * Click handler that shows the usage-guide dialog.
     */
    public void how(View v) {
        DialogHelper.showUsageGuide(this);
    }

    /**
     * The field is assigned before switchLeftFragment because that method throws unless its
     * controller argument is the current one. The fab then follows the new controller's canAdd.
     */
    public final synchronized void setController(BasePassportPage nController) {
        controller = nController;
        // Always asks for a fresh PeldefenStatusFragment. switchLeftFragment ignores it when the
        // left bar already holds that class.
        switchLeftFragment(nController, (V) new PeldefenStatusFragment(), FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        nController.showHome();
        fab.setCanShow(nController.canAdd());
        if (!nController.canAdd()) {
            fab.hide();
        } else {
            fab.show();
        }
    }

    /**
     * Safe to call from any thread because the flipper change is posted to the UI thread. true
     * shows the progress view, and false shows the search icon.
     */
    public void showProgress(boolean show) {
        runOnUiThread(() -> {
            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(show ? R.id.progress_view : R.id.iv_search)));
        });
    }

    /**
     * true applies the active search look and false restores the normal one. Only the true branch
     * saves the current icon, and only the false branch restores it.
     */
    public void applySearchBarTheme(boolean state) {
        if (state) {
            savedIcon = iv_icon.getDrawable();
            iv_icon.setImageResource(R.drawable.ic_arrow_back_white_24dp);
            bottomNavigationBar.setVisibility(View.GONE);
            // Clearing the text fires afterTextChanged, so a controller with search enabled gets
            // onSearch("") when search starts.
            et_search.setText(null);
        } else {
            if (savedIcon != null) {
                iv_icon.setImageDrawable(savedIcon);
                savedIcon = null;
            }
            bottomNavigationBar.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.rl_search_bar).clearAnimation();

        et_search.setHintTextColor(getColor(state ? R.color.color_searchbar_hint_active : R.color.color_searchbar_hint));
        et_search.setTextColor(state ? getColor(R.color.color_searchbar_text_active) : getColor(R.color.color_searchbar_text));
        ((ImageButton) findViewById(R.id.iv_search)).setImageTintList(ColorStateList.valueOf(state ? getColor(R.color.color_searchbar_text_active) : getColor(R.color.color_searchbar_text)));
        ((ProgressBar) findViewById(R.id.progress_view)).getIndeterminateDrawable().setColorFilter(state ? getColor(R.color.color_searchbar_text_active) : getColor(R.color.color_searchbar_text),
                PorterDuff.Mode.SRC_IN
        );

        findViewById(R.id.rl_search_bar).setBackgroundColor(getColor(state ? R.color.color_searchbar_active : R.color.color_searchbar));
        // In search mode the toolbar uses the active color; otherwise it uses the normal color
        // when the app reports isSecure, and the error color when it does not.
        findViewById(R.id.tb_main).setBackgroundColor(getColor(state ? R.color.color_toolbar_active : PassportApp.getInstance().isSecure ? R.color.color_toolbar : R.color.color_error));
        getWindow().setStatusBarColor(getColor(state ? R.color.color_statusbar_active : R.color.color_statusbar));
        // setSystemUiVisibility replaces the whole flag set, so both branches also drop the light
        // navigation bar flag set in onCreate.
        getWindow().getDecorView().setSystemUiVisibility(state ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0);
    }

    /**
     * The cloud item is revealed only when the sync app is present. Each selection builds a new
     * page object, and returning false for an unknown id leaves the selection unchanged.
     */
    public final void setupBottomNavigation() {
        if (PassportApp.getInstance().hasSyncApp) {
            bottomNavigationBar.getMenu().findItem(R.id.bb_cloud).setVisible(true);
        }
        bottomNavigationBar.setOnNavigationItemSelectedListener(item -> {
            BasePassportPage page;
            switch (item.getItemId()) {
                case R.id.bb_favorite:
                    page = new FavoritesShowcaseNavigator<>(this);
                    break;
                case R.id.bb_cloud:
                    page = new CloudPassportPage<>(this);
                    break;
                case R.id.bb_passports:
                    page = new DefaultShowcaseNavigator<>(this);
                    break;
                case R.id.bb_tfa:
                    page = new TfaShowcaseNavigator<>(this);
                    break;
                case R.id.bb_pref:
                    page = new SettingsPassportPage<>(this);
                    break;
                default:
                    return false;
            }
            setController(page);
            return true;
        });
        // Selecting the item fires the listener above, so the favorites page becomes the first
        // controller during this call.
        bottomNavigationBar.setSelectedItemId(R.id.bb_favorite);
    }

    /**
     * Must run before setupBottomNavigation, because the first page installed there may use the
     * commander and the search field's listeners.
     */
    public final void setupSearch() {
        commander = new Commander<>(this);
        // Focus alone switches the look: focusing the field applies the active theme and leaving
        // it restores the normal one.
        et_search.setOnFocusChangeListener((view, hasFocus) -> applySearchBarTheme(hasFocus));
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit is forwarded, including the empty text caused by clearing the field,
                // but only while the controller allows search.
                if (getController().isSearchEnabled()) {
                    getController().onSearch(editable.toString());
                }
            }
        });
        et_search.setOnKeyListener(new View.OnKeyListener() {
            // The listener does not check the key action, so one Enter press arrives twice (down
            // and up). The first event runs the command and sets this flag, and the second only
            // clears it. This way one press runs the command once.
            public boolean ignoreNext = false;

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (ignoreNext) {
                        ignoreNext = false;
                        return false;
                    }
                    //按下回车执行任务
                    String[] commandWords = Commander.Companion.parse(et_search.getText().toString());
                    // A null parse result skips the command, but the keyboard is still hidden and
                    // the next Enter event is still ignored.
                    if (commandWords != null) {
                        Commander.Result result = PassportActivity.getCommander(PassportActivity.this).process(commandWords);
                        // A snackbar appears only when the result has a message, and results in
                        // the Error state get a prefix.
                        if (StringUtils.isNotEmpty(result.getMessage())) {
                            Snackbar.make(findViewById(R.id.fl_main),
                                    (result.getResponse() == Commander.ResultState.Error ? "错误：" : "") + result
                                            .getMessage(),
                                    Snackbar.LENGTH_LONG
                            ).show();
                        }
                        // The field is emptied and unfocused only after a command runs, which also
                        // restores the normal search-bar look.
                        et_search.setText("");
                        et_search.clearFocus();
                    }
                    AndroidUtils.hideSoftKeyboard(PassportActivity.this, et_search);
                    ignoreNext = true;
                }
                // Always returns false, so the key event is never consumed here.
                return false;
            }
        });
        // Repeats the error toolbar color when the app is not marked secure. The call after it
        // sets the same color through the isSecure check.
        if (!PassportApp.getInstance().isSecure) {
            findViewById(R.id.tb_main).setBackgroundColor(getColor(R.color.color_error));
        }
        applySearchBarTheme(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Set before anything else because returning from a child passes through onResume only
        // after this. The controller sees every result before the cases below.
        returningFromChild = true;
        getController().onActivityResult(requestCode, resultCode, data);
        Cursor cursor;
        switch (requestCode) {
            case 0: //新增密码后的返回值
                switch (resultCode) {
                    case 1:
                        // The count comes from the selected list's own cursor when it is a
                        // CursorListFragment, and otherwise from the whole "password" table. For
                        // example, a count of 3 refreshes the page, while 0 rebuilds the activity.
                        // The cursor is closed on both paths.
                        if (getController().getSelectedFragment() instanceof CursorListFragment) {
                            cursor = ((CursorListFragment) getController().getSelectedFragment()).getAllCursor();
                        } else {
                            cursor = PassportApp.database.queryTable("password");
                        }
                        if (cursor.getCount() != 0) {
                            ((PageContent) getController().getSelectedFragment()).refresh();
                        } else {
                            recreate();
                        }
                        cursor.close();
                        PassportUtils.showSnackbar(bottomNavigationBar, getString(R.string.saved));
                        break;
                    default:
                        // Returning here skips super.onActivityResult for unhandled result codes.
                        // Request codes other than 0 and 1 still reach it.
                        return;
                }
                break;
            case 1: //应用设置
                switch (resultCode) {
                    case 1: //返回时重绘
                        // Rebuilds the screen so that changed settings take effect, then confirms
                        // with a toast.
                        recreate();
                        Toast.makeText(getApplicationContext(), getString(R.string.applied), Toast.LENGTH_LONG).show();
                        break;
                    default:
                        return;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The framework's back action runs only when handleBack says the back press was not used.
        if (handleBack())
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null); // pages are rebuilt below from the store; restored ones would run (FavoritesFragment: recreate again, which locks)
        // The "secure" preference defaults to on, and FLAG_SECURE keeps the window out of
        // screenshots and the recents preview.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("secure", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // Without a valid key, the app is restarted before any content is set, so none of the
        // fields below are bound.
        if (!PassportApp.getKeyHolder().isKeyValid()) {
            finish();
            PassportApp.getInstance().restartApp();
            return;
        }
        setContentView(R.layout.activity_main);
        returningFromChild = false;
        // The navigation bar is recolored when the preference is set or on API 26 and up. The
        // light navigation-bar flag is set only on 26 and up, the first level that defines it.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("upper_nav_color", false) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setNavigationBarColor(getColor(R.color.color_background));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }
        // Views must be bound before any of the setup calls below use fab, et_search or the bottom
        // bar.
        ButterKnife.bind(this);
        setSupportActionBar((Toolbar) findViewById(R.id.tb_main));
        fragmentManager = getSupportFragmentManager();
        viewFlipper.setAutoStart(false);
        viewFlipper.stopFlipping();
        ((ProgressBar) findViewById(R.id.progress_view)).getIndeterminateDrawable().setColorFilter(getColor(R.color.color_searchbar_text),
                PorterDuff.Mode.SRC_IN
        );
        // Registered before the first page is chosen, which sends that page's icon.
        LocalBroadcastManager.getInstance(this).registerReceiver(iconReceiver = new IconChangeReceiver(this), new IntentFilter("cn.jalnevan.passport.action.change_icon"));
        setupSearch();
        setupBottomNavigation();
        // The sync service receives the current key as an extra, and only when the sync app is
        // present.
        if (((PassportApp) getApplication()).hasSyncApp) {
            Intent intent = new Intent(this, PeldefenService.class);
            intent.putExtra("cn.peldefen.extra_password", PassportApp.getKey());
            startService(intent);
        }
        // The receiver gets a wrapper that can post work to this activity's UI thread.
        peldefenReceiver = new PeldefenReceiver(new UiThreadRunner(this));
        LocalBroadcastManager.getInstance(this).registerReceiver(peldefenReceiver, new IntentFilter("cn.jalnevan.passport.action.peldefen_status_updated"));
    }

    @Override
    public void onDestroy() {
        // Both local receivers registered in onCreate are removed here.
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(peldefenReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(iconReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        //失去焦点时清除密钥
        // Not while recreating: recreate() is carried out after onResume has set the flag again.
        if (returningFromChild && !isChangingConfigurations() && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("lock_when_lost_focus", true)) {
            PassportApp.getKeyHolder().clearKey();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A key cleared by the last onPause is caught here: the activity finishes and the lock
        // screen opens.
        if (!PassportApp.getKeyHolder().isKeyValid()) {
            finish();
            startActivity(new Intent(this, LockActivity.class));
            return;
        }
        // If the sync app was installed or removed while the activity was away, the screen is
        // rebuilt so that the cloud item and service follow the change.
        boolean prevSyncState = PassportApp.getInstance().hasSyncApp;
        PassportApp.checkSyncApp((PassportApp) getApplication());
        if (prevSyncState != PassportApp.getInstance().hasSyncApp) {
            //同步客户端状态变化
            recreate();
        }
        returningFromChild = true;
    }

    public void openPeldefen(View view) {
        startPeldefenActivity(this);
    }

    /**
     * The database is initialized again before the rebuild, and the flag is cleared so that the
     * teardown's onPause keeps the key.
     */
    @Override
    public void recreate() {
        ((PassportApp) getApplication()).initDatabase();
        returningFromChild = false;
        super.recreate();
    }

    /**
     * One observer shared by every subscription that uses it. Each event ends the loading state
     * except onSubscribe, which starts it.
     */
    public Observer<Object> observer = new Observer<Object>() {

        @Override
        public void onSubscribe(Disposable d) {
            // Touches are blocked while loading. onNext lifts the block, and onError and
            // onComplete do the same through onNext(null).
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            );
            showProgress(true);
        }

        @Override
        public void onNext(Object o) {
            // Hides the progress view and restores touch input. It runs on the first item, so
            // later items only repeat the same steps.
            showProgress(false);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }

        @Override
        public void onError(Throwable e) {
            // The error is logged, and then the same cleanup as a normal item runs.
            Logger.error(e, "Error when loading list");
            onNext(null);
        }

        @Override
        public void onComplete() {
            onNext(null);
        }
    };

    /**
     * Lets code outside the activity post a Runnable to its UI thread. runOnUiThread runs it at
     * once when called from the UI thread.
     */
    public class UiThreadRunner {
        public PassportActivity activity;

        public UiThreadRunner(PassportActivity activity) {
            this.activity = activity;
        }

        public void runOnUi(Runnable runnable) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Shows the icon whose resource id arrives in the "id" extra. The drawable is loaded through
     * the held activity, but it is set on the enclosing activity's iv_icon.
     */
    public class IconChangeReceiver extends BroadcastReceiver {
        public PassportActivity activity;

        public IconChangeReceiver(PassportActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Drawable drawable = activity.getResources().getDrawable(intent.getIntExtra("id", R.drawable.ic_error_black_48dp),
                    activity.getTheme()
            );
            //改变图标颜色：白色
            drawable.setTint(Color.WHITE);
            // Setting the icon here also changes what applySearchBarTheme saves when search starts
            // next.
            iv_icon.setImageDrawable(drawable);
        }
    }
}
