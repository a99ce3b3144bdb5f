/*
 * Tests AddPassActivity, the entry editor, opened either from the main screen's fab or through
 * createAddPassIntent for an existing entry. Before each test the app theme is set, the store is
 * unlocked and a PassportActivity is built on the passwords page to serve as the parent. Tests
 * fill the form's TextInputLayouts by id and press the editor's fab to save. They then read every
 * row back through PasswordCursorReader to check names, decrypted values, URLs, tags and links.
 * Other cases cover refused saves, the password generator, tag suggestions and opening while
 * locked.
 */
package cn.jalnevan.passport.ui.activities.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.slider.Slider;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.data.entity.Tag;
import app.data.entity.Url;
import app.passport.transfer.PasswordCursorReader;
import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.UnlockedStore;
import cn.jalnevan.passport.base.showcase.BasePass;
import cn.jalnevan.passport.data.pass.OAuthPass;
import cn.jalnevan.passport.db.room.PassportDatabase;
import cn.jalnevan.passport.db.room.structures.Passwords;
import cn.jalnevan.passport.data.pass.PasswordPass;
import cn.jalnevan.passport.data.pass.PasswordWithHotpPass;
import cn.jalnevan.passport.fragment.newpass.NewPassAddPassFragment;
import cn.jalnevan.passport.fragment.newpass.OAuthPassAddPassFragment;
import cn.jalnevan.passport.ui.activities.PassportActivity;

/**
 * Unlike PassportActivityTest, this class registers no lifecycle guard and does not close the
 * store after each test.
 */
@RunWith(RobolectricTestRunner.class)
public class AddPassActivityTest {
    /**
     * A base32 one-time secret that the form accepts without an error and stores as the entry's
     * hotp.
     */
    private static final String SECRET = "JBFHX9CSUMMI2IFV";

    /**
     * Parent screen built in setUp; its fab starts the editor, and it is the context passed to
     * createAddPassIntent.
     */
    private PassportActivity main;

    @Before
    public void openMainScreen() {
        // Robolectric's AlertController inflates a dialog's layout resource with the application
        // context, where a device uses the dialog's (the activity's theme): give it the app theme.
        RuntimeEnvironment.getApplication().setTheme(R.style.AppTheme);
        // Only the field is cleared here; nothing is closed.
        PassportDatabase.INSTANCE = null; // the store of the previous test's application, closed when it ended
        // The same master password is typed into the unlock dialog in the locked-open test.
        UnlockedStore.unlock("correct horse");
        main = Robolectric.buildActivity(PassportActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation_bar)).setSelectedItemId(R.id.bb_passports);
        idle();
    }

    @Test
    public void aPasswordWithTwoColouredTagsAUrlAndAOneTimeSecretIsSaved() {
        AddPassActivity add = openFromFab();
        NewPassAddPassFragment form = (NewPassAddPassFragment) add.currentFragment;
        type(add, R.id.et_name, "Mail");
        type(add, R.id.et_user, "alice");
        type(add, R.id.et_pw, "s3cret!");
        // btn_add adds a URL field as child 0 of ll_urls.
        add.findViewById(R.id.btn_add).performClick();
        ((TextInputLayout) ((LinearLayout) add.findViewById(R.id.ll_urls)).getChildAt(0)).getEditText().setText("https://mail.example");
        type(add, R.id.et_tag, "work");
        // btn_newTag turns the typed "work" into a chip; clicking that chip opens the colour
        // picker used next.
        add.findViewById(R.id.btn_newTag).performClick();
        ((ChipGroup) add.findViewById(R.id.tag_group)).getChildAt(0).performClick();
        idle();
        pickSwatch(add, 1); // the first preset, 0xFFF44336
        type(add, R.id.et_tag, "home"); // left in the box: the save turns it into a chip
        type(add, R.id.et_hotp, SECRET);
        idle();
        // Typing a secret makes the one-time code view visible, and a valid secret sets no error.
        assertEquals(View.VISIBLE, form.hotpView.getVisibility());
        assertNull(form.et_hotp.getError());

        save(add);

        assertTrue(add.isFinishing());
        // Result code 1 is what PassportActivity's result handler receives after a save.
        assertEquals(1, shadowOf(add).getResultCode());
        List<BasePass> passes = storedPasses();
        assertEquals(1, passes.size());
        // An entry saved with a secret reads back as a PasswordWithHotpPass.
        PasswordWithHotpPass pass = (PasswordWithHotpPass) passes.get(0);
        assertEquals("Mail", pass.getName());
        assertEquals("alice", pass.getUserName());
        assertEquals("s3cret!", pass.getDecryptedPassword());
        assertEquals(SECRET, pass.getDecryptedHotp());
        assertEquals("https://mail.example", PassportApp.database.getUrlDao().findByPassId(pass.getId()).get(0).url);
        List<Tag> tags = pass.getTags();
        // The chip made first comes first; the text left in the box is added after it.
        assertEquals(2, tags.size());
        assertEquals("work", tags.get(0).key);
        assertEquals(0xFFF44336, tags.get(0).color);
        assertEquals("home", tags.get(1).key);
    }

    @Test
    public void editingAnEntryChangesItsRowAndAddsNoDuplicate() {
        addPassword("Mail", "s3cret!", "work");
        BasePass stored = storedPasses().get(0);
        // Counts the tag rows of the first save, to show that an edit reuses them.
        int tagRows = tagIds(stored).size();

        // The edit form is filled from the stored entry: its name, password and one tag chip.
        AddPassActivity edit = Robolectric.buildActivity(AddPassActivity.class, PassportActivity.createAddPassIntent(stored, main)).setup().get();
        assertEquals("Mail", text(edit, R.id.et_name));
        assertEquals("s3cret!", text(edit, R.id.et_pw));
        assertEquals(1, ((ChipGroup) edit.findViewById(R.id.tag_group)).getChildCount());
        type(edit, R.id.et_name, "Webmail");
        type(edit, R.id.et_pw, "n3w-pw");
        save(edit);

        List<BasePass> passes = storedPasses();
        assertEquals(1, passes.size());
        PasswordPass pass = (PasswordPass) passes.get(0);
        assertEquals(stored.getId(), pass.getId());
        assertEquals("Webmail", pass.getName());
        assertEquals("n3w-pw", pass.getDecryptedPassword());
        // Still one URL row after the edit, so saving an existing entry did not add a second copy.
        assertEquals(1, PassportApp.database.getUrlDao().findByPassId(pass.getId()).size());
        // Same tag row ids in the same order: no new tag rows were made.
        assertEquals(tagIds(stored), tagIds(pass));
        assertEquals(tagRows, tagIds(pass).size());
        assertEquals("work", pass.getTags().get(0).key);
    }

    @Test
    public void anEntryThatLogsInThroughAnotherAccountIsLinkedToIt() {
        addPassword("Google", "g00gle", null);
        int googleId = storedPasses().get(0).getId();

        AddPassActivity add = openFromFab();
        ((TabLayout) add.findViewById(R.id.tab_add)).getTabAt(1).select();
        idle();
        OAuthPassAddPassFragment form = (OAuthPassAddPassFragment) add.currentFragment;
        type(add, R.id.et_name, "Forum");
        AutoCompleteTextView account = (AutoCompleteTextView) form.aliasChooser.getEditText();
        // "Goo" matches Google, the only stored entry.
        account.setText("Goo");
        idle();
        account.showDropDown();
        android.widget.ListPopupWindow dropDown = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        // The popup's list gets no layout pass on its own under Robolectric; measuring and laying
        // it out gives it children so performItemClick(0) can pick Google.
        dropDown.getListView().measure(0, 0);
        dropDown.getListView().layout(0, 0, 480, 480);
        dropDown.performItemClick(0);
        save(add);

        assertTrue(add.isFinishing());
        OAuthPass linked = null;
        for (BasePass p : storedPasses()) if (p instanceof OAuthPass) linked = (OAuthPass) p;
        assertNotNull(linked);
        assertEquals("Forum", linked.getName());
        // The saved entry's alias is Google's row id.
        assertEquals(googleId, linked.getAliasId());
    }

    @Test
    public void theGeneratorFillsThePasswordFieldWithAPasswordOfTheChosenKind() {
        AddPassActivity add = openFromFab();
        NewPassAddPassFragment form = (NewPassAddPassFragment) add.currentFragment;
        add.findViewById(R.id.btn_password_gen).performClick();
        idle();
        Dialog dialog = ((DialogFragment) form.getChildFragmentManager().findFragmentByTag("password generator")).requireDialog();
        ((Slider) dialog.findViewById(R.id.sb_seekbar)).setValue(20);
        ((CheckBox) dialog.findViewById(R.id.cb_captive)).setChecked(false);
        ((CheckBox) dialog.findViewById(R.id.cb_symbol)).setChecked(false);
        ((CheckBox) dialog.findViewById(R.id.cb_number)).setChecked(false);
        dialog.findViewById(R.id.btn_done).performClick();
        idle();

        String password = text(add, R.id.et_pw);
        assertEquals(20, password.length());
        assertTrue(password, password.matches("[a-z]+"));
        // The done button fills et_pw and dismisses the generator dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theFormRefusesAnEntryWithoutNameOrPasswordAndABadTagOrSecretUntilItIsCleared() {
        AddPassActivity add = openFromFab();
        NewPassAddPassFragment form = (NewPassAddPassFragment) add.currentFragment;
        type(add, R.id.et_pw, "s3cret!");
        save(add);
        // A missing name puts the error on the et_name layout itself.
        assertNotNull(((TextInputLayout) add.findViewById(R.id.et_name)).getError());

        type(add, R.id.et_name, "Mail");
        type(add, R.id.et_pw, "");
        save(add);
        assertNotNull(form.et_pw.getError());

        type(add, R.id.et_pw, "s3cret!");
        // "too long" is rejected by the tag check; the box must be emptied again before the secret
        // can be tested alone.
        type(add, R.id.et_tag, "too long");
        save(add);
        assertNotNull(form.et_tag.getError());

        type(add, R.id.et_tag, "");
        type(add, R.id.et_hotp, "not base32 !");
        save(add);
        assertNotNull(form.et_hotp.getError());

        // None of the four refused saves closed the form or wrote a row.
        assertFalse(add.isFinishing());
        assertEquals(0, storedPasses().size());

        // With the secret box emptied, the same form saves.
        type(add, R.id.et_hotp, ""); // no secret after all
        save(add);
        assertTrue(add.isFinishing());
        assertEquals(1, storedPasses().size());
    }

    @Test
    public void aSaveTheStoreRefusesKeepsTheFormOpenAndTheEntriesAsTheyWere() {
        addPassword("Mail", "s3cret!", null);
        Passwords forum = new Passwords(); // an entry that logs in through Mail, with a URL
        forum.name = "Forum";
        // Forum links to Mail through alias and gets its own URL row, so both entries have exactly
        // one URL.
        forum.alias = storedPasses().get(0).getId();
        forum.time = forum.lastModifiedTime = new Date();
        Url url = new Url();
        url.url = "https://forum.example";
        url.passId = (int) PassportApp.database.getPasswordDao().insertAndGetId(forum);
        PassportApp.database.getUrlDao().insert(url);
        // the store refuses to write entry rows, as on a full disk
        PassportApp.database.getWritableDatabase().execSQL("CREATE TRIGGER refuse_update BEFORE UPDATE ON password BEGIN SELECT RAISE(ABORT, 'disk full'); END");
        PassportApp.database.getWritableDatabase().execSQL("CREATE TRIGGER refuse_insert BEFORE INSERT ON password BEGIN SELECT RAISE(ABORT, 'disk full'); END");

        List<AddPassActivity> pages = new ArrayList<>();
        for (BasePass stored : storedPasses()) {
            AddPassActivity edit = Robolectric.buildActivity(AddPassActivity.class, PassportActivity.createAddPassIntent(stored, main)).setup().get();
            type(edit, R.id.et_name, "Renamed");
            // For the linked entry, cb_keep_same is ticked before saving.
            if (stored instanceof OAuthPass) ((CheckBox) edit.findViewById(R.id.cb_keep_same)).setChecked(true);
            save(edit);
            pages.add(edit);
        }
        AddPassActivity add = openFromFab();
        type(add, R.id.et_name, "Bank");
        type(add, R.id.et_pw, "s3cret!");
        save(add);
        pages.add(add);

        // Every refused save, whether an edit or a new entry, leaves its form open.
        for (AddPassActivity page : pages) assertFalse(page.isFinishing());
        List<BasePass> passes = storedPasses();
        // Still two entries, each with its name unchanged and its single URL row, so the failed
        // saves changed none of the existing rows.
        assertEquals(2, passes.size());
        for (BasePass stored : passes) {
            assertEquals(1, PassportApp.database.getUrlDao().findByPassId(stored.getId()).size());
            assertFalse(stored.getName().equals("Renamed"));
        }
    }

    @Test
    public void theTagBoxesSuggestTheStoredTagsThatHoldTheTypedText() throws InterruptedException {
        addPassword("Mail", "s3cret!", "work");
        addPassword("Bank", "s3cret!", "home");
        AddPassActivity add = openFromFab();
        // "or" matches only "work", and "om" only "home", so each box's suggestions hold the typed
        // text.
        assertEquals(Arrays.asList("work"), suggestions(((NewPassAddPassFragment) add.currentFragment).et_tag, "or"));
        ((TabLayout) add.findViewById(R.id.tab_add)).getTabAt(1).select();
        idle();
        assertEquals(Arrays.asList("home"), suggestions(((OAuthPassAddPassFragment) add.currentFragment).et_tag, "om"));
    }

    @Test
    public void openedWhileLockedItAsksForTheMasterPasswordThenShowsTheForm() {
        // Clearing the key before building the editor makes it ask for the master password first.
        PassportApp.getKeyHolder().clearKey();
        ActivityController<AddPassActivity> controller = Robolectric.buildActivity(AddPassActivity.class, new Intent(main, AddPassActivity.class)).setup();
        // While locked, the form container is not in the layout.
        assertNull(controller.get().findViewById(R.id.fl_add_pass));
        Dialog auth = ShadowDialog.getLatestDialog();
        // The dialog opens on the fingerprint prompt; useFinger switches it to password entry.
        auth.findViewById(R.id.useFinger).performClick(); // from the fingerprint prompt to the password
        ((EditText) auth.findViewById(R.id.et_pw)).setText("correct horse");
        auth.findViewById(R.id.btn_verify).performClick();
        idle();

        assertFalse(auth.isShowing());
        assertTrue(PassportApp.getKeyHolder().isKeyValid());
        // After verification the key is valid and the new-password form is in place, ready to
        // save.
        assertTrue(controller.get().currentFragment instanceof NewPassAddPassFragment);
        type(controller.get(), R.id.et_name, "Mail");
        type(controller.get(), R.id.et_pw, "s3cret!");
        save(controller.get());
        assertEquals(1, storedPasses().size());
    }

    /**
     * The fab calls startActivityForResult; the shadow records that intent, and the editor is
     * built from it.
     */
    private AddPassActivity openFromFab() {
        main.findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        AddPassActivity add = Robolectric.buildActivity(AddPassActivity.class, intent).setup().get();
        idle();
        return add;
    }

    private void addPassword(String name, String password, String tag) {
        AddPassActivity add = openFromFab();
        type(add, R.id.et_name, name);
        type(add, R.id.et_pw, password);
        add.findViewById(R.id.btn_add).performClick();
        ((TextInputLayout) ((LinearLayout) add.findViewById(R.id.ll_urls)).getChildAt(0)).getEditText().setText("https://" + name.toLowerCase() + ".example");
        if (tag != null) type(add, R.id.et_tag, tag);
        save(add);
        assertTrue(add.isFinishing());
    }

    /** Types into a tag box and lists its suggestions once its filter (on its own thread) has run. */
    private static List<String> suggestions(TextInputLayout box, String typed) throws InterruptedException {
        // The cast assumes the box holds an AutoCompleteTextView backed by a SimpleCursorAdapter.
        AutoCompleteTextView text = (AutoCompleteTextView) box.getEditText();
        SimpleCursorAdapter adapter = (SimpleCursorAdapter) text.getAdapter();
        text.setText(typed);
        // Waits up to 300 rounds of about 10 ms for the filter to leave exactly one match. If that
        // never happens, the list returns whatever the adapter holds at that point.
        for (int i = 0; i < 300 && adapter.getCount() != 1; i++) {
            idle();
            Thread.sleep(10);
        }
        List<String> names = new ArrayList<>();
        // convertToString gives each suggestion's text from its cursor row.
        for (int i = 0; i < adapter.getCount(); i++) names.add(adapter.convertToString((Cursor) adapter.getItem(i)).toString());
        return names;
    }

    private static void pickSwatch(AddPassActivity add, int index) {
        // The colour picker dialog is found by its fragment tag "color-picker-dialog"; the swatch
        // is the child at index of the first GridLayout inside it.
        Dialog picker = ((DialogFragment) add.getSupportFragmentManager().findFragmentByTag("color-picker-dialog")).requireDialog();
        findGrid(picker.getWindow().getDecorView()).getChildAt(index).performClick();
        idle();
    }

    /**
     * Depth-first search that returns the first android.widget.GridLayout found, or null when
     * there is none.
     */
    private static ViewGroup findGrid(View view) {
        if (view instanceof android.widget.GridLayout) return (ViewGroup) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewGroup found = findGrid(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void save(AddPassActivity add) {
        // The editor's fab saves; a refused save leaves the form open with an error set.
        add.findViewById(R.id.fab).performClick();
        idle();
    }

    private static void type(AddPassActivity add, int id, String text) {
        ((TextInputLayout) add.findViewById(id)).getEditText().setText(text);
    }

    private static String text(AddPassActivity add, int id) {
        return ((TextInputLayout) add.findViewById(id)).getEditText().getText().toString();
    }

    private static void idle() {
        // A single pass over the main looper, unlike PassportActivityTest's timed loop; work
        // running on other threads is not waited for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Integer> tagIds(BasePass pass) {
        List<Integer> ids = new ArrayList<>();
        // Collects the row ids of an entry's tags in the order getTags returns them.
        for (Tag tag : pass.getTags()) ids.add(tag.rowId);
        return ids;
    }

    private static List<BasePass> storedPasses() {
        List<BasePass> passes = new ArrayList<>();
        // The try-with-resources closes the cursor after reading; rows that readPass turns into
        // null are skipped.
        try (Cursor cursor = PassportApp.database.getPasswordDao().getAllRows()) {
            PasswordCursorReader reader = new PasswordCursorReader();
            while (cursor.moveToNext()) {
                BasePass pass = reader.readPass(cursor);
                if (pass != null) passes.add(pass);
            }
        }
        return passes;
    }
}
