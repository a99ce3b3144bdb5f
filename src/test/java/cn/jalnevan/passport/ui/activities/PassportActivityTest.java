/*
 * Drives PassportActivity under Robolectric against a real Room store that each test unlocks
 * afresh. setUp closes any store left from an earlier test, unlocks with a master password and
 * registers a lifecycle guard that fails the test if PassportActivity is created without a valid
 * key. The helpers insert rows through the password DAO and pump the main looper while background
 * loads post back. They also lay out the RecyclerView so its rows exist, and type into the search
 * box followed by Enter. Each test starts the activity, switches pages through the bottom bar,
 * then checks visible text, database rows or the key state.
 */
package cn.jalnevan.passport.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import app.data.entity.Tag;
import app.data.entity.Favorite;
import app.data.entity.Url;
import app.lists.AccountsFragment;
import app.lists.TagShowcaseFragment;
import app.page.contract.FavoritesShowcaseNavigator;
import app.peldefen.ui.left.PeldefenStatusFragment;
import app.ui.passlist.PassAdapter;
import app.settings.general.GeneralSettingsFragment;
import app.util.PassportUtils;
import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.UnlockedStore;
import cn.jalnevan.passport.data.model.SecurityProblem;
import cn.jalnevan.passport.db.room.PassportDatabase;
import cn.jalnevan.passport.db.room.structures.Passwords;
import cn.jalnevan.passport.fragment.NoPasswordFragment;
import cn.jalnevan.passport.widget.SecurityWarningView;

/**
 * The main screen after unlock, on real rows of the store: the passwords page, the search box and
 * its /commands, the bottom navigation and the lock when the app leaves the foreground.
 */
@RunWith(RobolectricTestRunner.class)
public class PassportActivityTest {

    /**
     * PassportActivity.onCreate without a key calls restartApp, which exits the JVM: fail first.
     */
    private final Application.ActivityLifecycleCallbacks guard = new Application.ActivityLifecycleCallbacks() {
        // Runs before the activity's onCreate, so the AssertionError ends the test before the
        // restart path in onCreate is reached.
        @Override
        public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
            // Only PassportActivity is checked; other activities, such as LockActivity, may still
            // be created while the key is invalid.
            if (activity instanceof PassportActivity && !PassportApp.getKeyHolder().isKeyValid())
                throw new AssertionError("PassportActivity created while locked (would restart the app)");
        }

        // The remaining callbacks are required by the interface and do nothing here.
        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    };

    @Before
    public void setUp() {
        // Empties PassportDatabase.INSTANCE before the unlock, so no Room instance from an earlier
        // test is left in the field.
        closeStore();
        UnlockedStore.unlock("master pw 1");
        // Registered after the unlock, so a PassportActivity built later in the test passes the
        // guard only while the key is still valid.
        PassportApp.getInstance().registerActivityLifecycleCallbacks(guard);
    }

    @After
    public void tearDown() {
        // Closes the store this test used, so the next setUp starts with INSTANCE null.
        closeStore();
    }

    /** One store per test: the Room instance is a process-wide singleton. */
    private static void closeStore() {
        // Closing and clearing happen under the same lock object, so any other code that
        // synchronizes on PassportDatabase.lock sees either the open instance or null, never a
        // closed one still in the field.
        synchronized (PassportDatabase.lock) {
            if (PassportDatabase.INSTANCE != null) {
                PassportDatabase.INSTANCE.close();
                PassportDatabase.INSTANCE = null;
            }
        }
    }

    /**
     * Inserts one entry and returns its new row id narrowed to int. An alias of -1 marks a
     * standalone entry; passing another entry's id links the new one to it, as Slack is linked to
     * Google below.
     */
    private static int store(String name, String user, String pw, String hotp, int alias) {
        Passwords p = new Passwords();
        p.name = name;
        p.user = user;
        p.pw = pw;
        p.hotp = hotp;
        p.alias = alias;
        // The first character of the name becomes the alphabet key, so "Google" gives "G". An
        // empty name would make substring throw.
        p.alphabet = name.substring(0, 1);
        p.time = new Date();
        p.lastModifiedTime = new Date();
        return (int) PassportApp.database.getPasswordDao().insertAndGetId(p);
    }

    /** The list is read on an io thread and handed to the main looper. */
    private static void idle() {
        // Thirty rounds of idling plus a 10 ms sleep give the io thread about 300 ms to finish a
        // read and post its result to the main looper.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last pass runs anything posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<View> rows(RecyclerView rv) {
        // Measuring at exactly 1080×4000 and laying out makes the RecyclerView attach its child
        // views; without this getChildCount returns 0. Only rows that fit within the 4000 px
        // height are returned.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) out.add(rv.getChildAt(i));
        return out;
    }

    private static List<String> texts(RecyclerView rv, int id) {
        List<String> out = new ArrayList<>();
        // Each row must contain a TextView with the given id; otherwise findViewById returns null
        // and the cast or getText throws.
        for (View row : rows(rv)) out.add(((TextView) row.findViewById(id)).getText().toString());
        return out;
    }

    private static Fragment page(PassportActivity activity) {
        // The page shown is the fragment placed in the fl_main container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_main);
    }

    private static void click(PassportActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles after the click so a page switch and any list load it starts have finished before
        // the caller asserts.
        idle();
    }

    private static ActivityController<PassportActivity> start() {
        // setup() takes the activity through create, start, postCreate, resume and visible; the
        // idle that follows lets the first page load.
        ActivityController<PassportActivity> controller = Robolectric.buildActivity(PassportActivity.class).setup();
        idle();
        return controller;
    }

    private static String snackbarText(PassportActivity activity) {
        // Breadth-first walk from the decor view that returns the text of the first view with
        // Material's snackbar_text id, or null when no snackbar is attached.
        List<View> todo = new ArrayList<>();
        todo.add(activity.getWindow().getDecorView());
        while (!todo.isEmpty()) {
            View v = todo.remove(0);
            if (v.getId() == com.google.android.material.R.id.snackbar_text) return ((TextView) v).getText().toString();
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) todo.add(((ViewGroup) v).getChildAt(i));
        }
        return null;
    }

    private static void enter(PassportActivity activity, String line) {
        activity.et_search.requestFocus();
        activity.et_search.setText(line);
        // A down event then an up event for Enter, as a key press delivers them. Plain text is
        // left in the box, while a /command line is cleared (see the command test).
        activity.et_search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        activity.et_search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    @Test
    public void thePasswordsPageListsSearchesAndDeletesWithConfirmation() {
        int google = store("Google", "bob", "Str0ng!Passw0rd#", null, -1);
        // The only entry with a one-time secret.
        int github = store("GitHub", "alice", "Xy7#kq!2Lm9$", "JBSWY3DPEHPK3PXP", -1);
        // a stored URL that is no URI (a space in it): the entry is still listed, without its URLs
        Url site = new Url();
        site.passId = github;
        site.url = "domain://git hub.com";
        PassportApp.database.getUrlDao().insert(site);
        // Slack has no user or password and is linked to Google, so its second line reads "Signs
        // in with: Google" and deleting Google removes it as well.
        int slack = store("Slack", null, null, null, google);
        // A favourite row pointing at Google. It must be gone after Google is deleted, as hasEntry
        // checks at the end.
        Favorite favourite = new Favorite();
        favourite.type = "password";
        favourite.linkId = google;
        PassportApp.database.getFavoriteDao().insert(favourite);

        PassportActivity activity = start().get();
        click(activity, R.id.bb_passports);
        AccountsFragment accounts = (AccountsFragment) page(activity);
        // Google and GitHub both start with G and precede Slack; the second line shows each user,
        // or the linked account for Slack.
        assertEquals(List.of("Google", "GitHub", "Slack"), texts(accounts.recyclerView, R.id.cardTextView));
        assertEquals(List.of("bob", "alice", "Signs in with: Google"), texts(accounts.recyclerView, R.id.cardTextView2));

        activity.et_search.requestFocus();
        // Typing alone filters the list, with no Enter: "Git" leaves only GitHub.
        activity.et_search.setText("Git");
        idle();
        assertEquals(List.of("GitHub"), texts(accounts.recyclerView, R.id.cardTextView));
        activity.et_search.setText("");
        idle();
        activity.et_search.clearFocus();
        // Clearing the text brings all three rows back before the first row is opened.
        assertEquals(3, rows(accounts.recyclerView).size());

        // Row 0 is Google; its card button opens the entry's detail page in main_rv_page.
        rows(accounts.recyclerView).get(0).findViewById(R.id.cardButton).performClick();
        idle();
        activity.getSupportFragmentManager().findFragmentById(R.id.main_rv_page).requireView()
                .findViewById(R.id.btn_pass_delete).performClick();
        idle();
        // The confirmation is the latest dialog shown; its positive button carries out the delete.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString().contains("一并删除"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Google, its linked Slack entry and its favourite are all removed; only GitHub is still
        // listed.
        assertNull(PassportApp.database.getPasswordDao().findById(google));
        assertNull(PassportApp.database.getPasswordDao().findById(slack));
        assertFalse(PassportUtils.hasEntry(PassportApp.database, "password", google));
        assertEquals(List.of("GitHub"), texts(accounts.recyclerView, R.id.cardTextView));
    }

    @Test
    public void anUnknownCommandAnswersWithItsErrorAndPlainTextRunsNone() {
        store("Bank", "b", "Other#Passw0rd!", null, -1);
        PassportActivity activity = start().get();
        click(activity, R.id.bb_passports);

        // Enter on text without a leading slash shows no snackbar and leaves the text in the box.
        enter(activity, "hello");
        assertNull(snackbarText(activity));
        assertEquals("hello", activity.et_search.getText().toString());

        enter(activity, "/nosuch arg");
        // An unknown command shows a snackbar whose message includes the NoSuchMethodException
        // raised while the command was looked up; the box is then emptied.
        assertTrue(snackbarText(activity), snackbarText(activity).startsWith("错误：未知命令:java.lang.NoSuchMethodException"));
        assertEquals("", activity.et_search.getText().toString());
    }

    @Test
    public void aChildScreenOrARecreateKeepsTheStoreOpenButLeavingLocksIt() {
        ActivityController<PassportActivity> controller = start();
        click(controller.get(), R.id.bb_passports);
        // With an empty store the passwords page is a NoPasswordFragment.
        assertTrue(page(controller.get()) instanceof NoPasswordFragment);

        // the fab opens the editor; its first saved entry recreates the screen
        click(controller.get(), R.id.fab);
        // The editor is opened for a result, so stopping the main screen here does not clear the
        // key.
        controller.pause().stop();
        assertTrue(PassportApp.getKeyHolder().isKeyValid());
        store("Bank", "b", "Other#Passw0rd!", null, -1);
        // Delivers result code 1 for the editor's request, the code AddPassActivity sets after a
        // save. That result makes the activity recreate itself when it resumes.
        shadowOf(controller.get()).receiveResult(shadowOf(controller.get()).getNextStartedActivityForResult().intent, 1, null);
        PassportActivity first = controller.get();
        controller.start().resume();
        idle();
        // A new PassportActivity instance replaced the first; the key stayed valid throughout, so
        // the guard let it be created.
        assertTrue(controller.get() != first);
        assertTrue(PassportApp.getKeyHolder().isKeyValid());
        // the rebuilt screen's bar highlights the page it shows
        assertEquals(R.id.bb_favorite, controller.get().bottomNavigationBar.getSelectedItemId());
        assertTrue(controller.get().getController() instanceof FavoritesShowcaseNavigator);

        // leaving the app locks the store, and coming back asks for the lock screen
        controller.pause().stop();
        // A stop with no child screen open clears the key.
        assertFalse(PassportApp.getKeyHolder().isKeyValid());
        controller.start().resume();
        // Resuming an existing activity does not create it, so the guard is not triggered. The
        // activity finishes itself and starts LockActivity instead.
        assertTrue(controller.get().isFinishing());
        assertEquals(LockActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingTheAppFromADetailPageLocksTheStore() {
        store("Bank", "b", "Other#Passw0rd!", null, -1);
        ActivityController<PassportActivity> controller = start();
        click(controller.get(), R.id.bb_passports);
        // Opening the only row puts its detail page on screen; stopping from there must still lock
        // the store.
        rows(((AccountsFragment) page(controller.get())).recyclerView).get(0).findViewById(R.id.cardButton).performClick();
        idle();
        controller.pause().stop();
        assertFalse(PassportApp.getKeyHolder().isKeyValid());
    }

    @Test
    public void theListIsSortedAndFlagsWeakAndThriceUsedPasswords() {
        // a password on three entries counts as duplicated, on two not; the badges show at the default level, the one an official build runs at
        PassportApp.securityLevel = PassportApp.SecurityLevel.Force;
        // Zulip, Amazon and Mail share one password (three uses, so duplicated). Bank and Bookings
        // share another (two uses, so not flagged). Ask's "abc" is weak.
        store("Zulip", "z", "Same#Passw0rd!", null, -1);
        store("Amazon", "a", "Same#Passw0rd!", null, -1);
        store("Ask", "k", "abc", null, -1);
        store("Mail", "m", "Same#Passw0rd!", null, -1);
        store("Bank", "b", "Other#Passw0rd!", null, -1);
        store("Bookings", "g", "Other#Passw0rd!", null, -1);

        PassportActivity activity = start().get();
        click(activity, R.id.bb_passports);
        RecyclerView list = ((AccountsFragment) page(activity)).recyclerView;
        // by first letter, then the shorter name first
        assertEquals(List.of("Ask", "Amazon", "Bank", "Bookings", "Mail", "Zulip"), texts(list, R.id.cardTextView));
        List<SecurityProblem> problems = new ArrayList<>();
        // Reads the problem held by each row's SecurityWarningView, in list order.
        for (View row : rows(list)) problems.add(((SecurityWarningView) row.findViewById(R.id.tv_security_warning)).problem);
        assertEquals(List.of(SecurityProblem.WEEK_PASSWORD, SecurityProblem.DUPLICATED_PASSWORD, SecurityProblem.NO_PROBLEM,
                SecurityProblem.NO_PROBLEM, SecurityProblem.DUPLICATED_PASSWORD, SecurityProblem.DUPLICATED_PASSWORD), problems);
    }

    @Test
    public void eachBottomItemOpensItsPage() {
        // The entry is given one tag, so the passwords page opens on the tag showcase rather than
        // the list.
        int bank = store("Bank", "b", "Other#Passw0rd!", null, -1);
        Tag tag = new Tag();
        tag.key = "Work";
        tag.color = 0xFF3366CC;
        // The tags column holds row ids each followed by a comma; one tag gives "<id>,".
        int tagId = (int) PassportApp.database.getTagDao().insert(tag);
        Passwords row = PassportApp.database.getPasswordDao().findById(bank);
        row.tags = tagId + ",";
        PassportApp.database.getPasswordDao().updateAll(row);

        PassportActivity activity = start().get();
        // The cloud item stays hidden until the companion package is detected.
        assertFalse(activity.bottomNavigationBar.getMenu().findItem(R.id.bb_cloud).isVisible());
        // The first page after start is the empty favourites page.
        NoPasswordFragment noFavourites = (NoPasswordFragment) page(activity);
        assertEquals("添加您的第一个个人收藏", ((TextView) noFavourites.requireView().findViewById(R.id.tv_nothing_tip)).getText().toString());
        click(activity, R.id.bb_passports);
        assertTrue(page(activity) instanceof TagShowcaseFragment);
        click(activity, R.id.bb_tfa);
        // no entry has a one-time code
        assertEquals("您尚无含有两步验证器的密码", ((TextView) page(activity).requireView().findViewById(R.id.tv_nothing_summary)).getText().toString());
        click(activity, R.id.bb_pref);
        assertTrue(page(activity) instanceof GeneralSettingsFragment);

        // with the categories skipped, the list opens at once, its icon a way back to the tags
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("skip_categorize", true).commit();
        click(activity, R.id.bb_passports);
        assertTrue(page(activity) instanceof AccountsFragment);
        assertEquals(R.drawable.ic_arrow_back_white_24dp, shadowOf(activity.iv_icon.getDrawable()).getCreatedFromResId());
        // With the list opened directly, the toolbar icon is a back arrow, and iv_search leads
        // back to the tag showcase.
        click(activity, R.id.iv_search);
        assertTrue(page(activity) instanceof TagShowcaseFragment);

        // the cloud page is there when the companion app is installed
        PackageInfo companion = new PackageInfo();
        companion.packageName = "cn.jalnevan.peldefen";
        // Installs the companion package in the shadow package manager; checkSyncApp must run
        // before a new PassportActivity is built for the cloud item to appear.
        shadowOf(activity.getPackageManager()).installPackage(companion);
        PassportApp.checkSyncApp(PassportApp.getInstance());
        // A second activity is started while the first still exists; the key is still valid, so
        // the guard allows it.
        activity = start().get();
        assertTrue(activity.bottomNavigationBar.getMenu().findItem(R.id.bb_cloud).isVisible());
        click(activity, R.id.bb_cloud);
        assertTrue(page(activity) instanceof PeldefenStatusFragment);
    }

    @Test
    public void aLinkedEntrysStarAddsAndRemovesItsFavourite() {
        int google = store("Google", "bob", "Str0ng!Passw0rd#", null, -1);
        int slack = store("Slack", null, null, null, google);
        PassportActivity activity = start().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("rate", true).commit();
        click(activity, R.id.bb_passports);
        // Row 1 is Slack, the entry linked to Google; its card button opens a dialog that holds
        // the star button.
        rows(((AccountsFragment) page(activity)).recyclerView).get(1).findViewById(R.id.cardButton).performClick();
        idle();
        View star = ShadowDialog.getLatestDialog().findViewById(R.id.btn_frequent);
        // No idle between clicks: the favourite row is written or removed before performClick
        // returns, as the hasEntry checks show.
        star.performClick();
        assertTrue(PassportUtils.hasEntry(PassportApp.database, "password", slack));
        star.performClick();
        assertFalse(PassportUtils.hasEntry(PassportApp.database, "password", slack));
    }

    @Test
    public void aListLoadIsSwappedInOnTheMainThreadAndAFailedOneFreesTheWindow() {
        store("Bank", "b", "Other#Passw0rd!", null, -1);
        PassportActivity activity = start().get();
        click(activity, R.id.bb_passports);
        AccountsFragment accounts = (AccountsFragment) page(activity);
        PassAdapter adapter = (PassAdapter) accounts.recyclerView.getAdapter();
        assertEquals(1, adapter.getItemCount());
        // the worker has read the new rows, but the list shown changes only on the main thread
        store("Mail", "m", "Same#Passw0rd!", null, -1);
        // refresh is handed a fresh cursor that already includes Mail.
        adapter.refresh(accounts.getAllCursor());
        // Awaits a no-op task on RxJava's single-thread scheduler. Tasks there run one after
        // another, so any work queued there earlier has finished by the time this returns.
        Observable.just(0).subscribeOn(Schedulers.single()).blockingFirst();
        // The adapter still reports the old count until the main looper runs the posted swap.
        assertEquals(1, adapter.getItemCount());
        idle();
        assertEquals(List.of("Bank", "Mail"), texts(accounts.recyclerView, R.id.cardTextView));

        // a load that fails gives the touches back
        activity.observer.onSubscribe(null);
        activity.observer.onError(new IllegalStateException("unreadable row"));
        idle();
        // Masking the window flags with FLAG_NOT_TOUCHABLE gives 0 only when that flag is clear.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void onlyTheAppItselfChangesTheToolbarIcon() {
        PassportActivity activity = start().get();
        // the first page's icon shows from the start
        assertEquals(R.drawable.ic_search_white_24dp, shadowOf(activity.iv_icon.getDrawable()).getCreatedFromResId());
        click(activity, R.id.bb_pref);
        // Records the icon the settings page shows, to check that the next broadcast leaves it
        // alone.
        int shown = shadowOf(activity.iv_icon.getDrawable()).getCreatedFromResId();
        // another app's broadcast, with an id that is no drawable
        activity.sendBroadcast(new Intent("cn.jalnevan.passport.action.change_icon").putExtra("id", 1));
        idle();
        assertEquals(shown, shadowOf(activity.iv_icon.getDrawable()).getCreatedFromResId());
        // The activity's own helper sends a drawable id, and the icon changes to it once the main
        // looper has run.
        PassportActivity.sendChangeIconBroadcast(R.drawable.ic_sync_problem_white_24dp);
        idle();
        assertEquals(R.drawable.ic_sync_problem_white_24dp, shadowOf(activity.iv_icon.getDrawable()).getCreatedFromResId());
    }
}
