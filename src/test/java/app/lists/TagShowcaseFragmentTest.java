/*
 * Robolectric tests of the passwords tab's tag cards. setUp unlocks a fresh store and seeds two
 * tags and four passwords whose tags column holds comma-terminated tag ids. Each test then drives
 * PassportActivity through its bottom bar, card clicks, dialogs and back presses. The tests check
 * which cards appear, which rows each card's list shows, and what the tag edit dialog writes back
 * through the tag DAO. The static helpers tag, password and collect build rows and find dialog
 * fields, and openUncategorized is shared by the two tests of the untagged list.
 */
package app.lists;

import static cn.jalnevan.passport.ListRows.idle;
import static cn.jalnevan.passport.ListRows.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import app.data.entity.Tag;
import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.UnlockedStore;
import cn.jalnevan.passport.db.room.PassportDatabase;
import cn.jalnevan.passport.db.room.structures.Passwords;
import cn.jalnevan.passport.ui.activities.PassportActivity;
import me.saket.inboxrecyclerview.InboxRecyclerView;

@RunWith(RobolectricTestRunner.class)
public class TagShowcaseFragmentTest {
    /**
     * Row ids returned by the DAO inserts in setUp: work and unused are tag ids, and bank is the
     * password id that anEmptyListShowsTheFirstEntryAddedOnIt re-tags.
     */
    private int work;
    /**
     * A tag that no password refers to; the first test expects the tags page to have deleted it.
     */
    private int unused;
    private int bank;

    @Before
    public void setUp() {
        // the store of an earlier test in this sandbox was closed with its application
        PassportDatabase.INSTANCE = null;
        // The store is unlocked before the seeding inserts, all of which go through
        // PassportApp.database.
        UnlockedStore.unlock("master pw");
        // The colour is only stored; the first test checks that work keeps it after an edit.
        work = tag("work", 0xff3366cc);
        unused = tag("unused", 0xff00aa00);
        // Each tag id is followed by a comma, so with work = 4 this row holds "4," and the git row
        // "7,4,", and both are listed under work.
        password("mail.example", "alice", work + ",");
        // A row holding "-1" is treated as untagged: theUncategorizedCardListsTheRowsWithoutATag
        // finds it on the uncategorized page next to the null-tag row it adds.
        bank = password("bank.example", "bob", "-1");
        // Another id ahead of work's shows that a row carrying several tags is still found under
        // work.
        password("git.example", "carol", "7," + work + ",");
        // another id ending in the same digits is neither this tag's nor uncategorized
        password("old.example", "dave", "2" + work + ",");
    }

    /**
     * Runs on one activity: tag cards, then work's password list, back to the cards, then the edit
     * dialog.
     */
    @Test
    public void theTagsPageOpensATagsPasswordsAndEditsTheTag() {
        PassportActivity<?, ?> activity = Robolectric.buildActivity(PassportActivity.class).setup().get();
        // Selecting the passwords item puts TagShowcaseFragment in R.id.fl_main, and idle runs
        // before the fragment manager is read.
        activity.bottomNavigationBar.setSelectedItemId(R.id.bb_passports);
        idle();

        // cards: all passwords, uncategorized, then each tag that has passwords; the empty tag is removed
        TagShowcaseFragment tags = (TagShowcaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_main);
        RecyclerView cards = (RecyclerView) tags.requireView();
        // The three cards are all passwords at 0, uncategorized at 1 and work at 2; unused has no
        // passwords and gets no card.
        assertEquals(3, cards.getAdapter().getItemCount());
        assertNull(PassportApp.database.getTagDao().findById(unused));
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // this read depends on the idle above.
        View workCard = cards.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("work", ((TextView) workCard.findViewById(android.R.id.text1)).getText().toString());

        // opening the tag lists only its passwords
        workCard.findViewById(R.id.fl_click_entry).performClick();
        idle();
        // The click swaps the cards for a CategoriesFragment in the same container.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof CategoriesFragment);
        RecyclerView list = activity.findViewById(R.id.main_rv);
        waitForRows(list, 2);
        // Only mail and git count. With work = 4, old.example's "24," ends in the same digits but
        // is not matched.
        assertEquals(2, list.getAdapter().getItemCount());

        // back returns to the tag cards
        activity.onBackPressed();
        idle();
        // After back the fragment, its RecyclerView and the card are looked up again rather than
        // reusing the earlier references.
        tags = (TagShowcaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_main);
        cards = (RecyclerView) tags.requireView();
        workCard = cards.findViewHolderForAdapterPosition(2).itemView;

        // edit: the name and description are saved, the colour kept
        workCard.findViewById(R.id.card_tag_des_button).performClick();
        // The description button opens an AlertDialog, and the shadow returns the most recent one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        java.util.List<TextInputLayout> fields = new java.util.ArrayList<>();
        // collect walks the tree depth first, so the fields come in layout order: index 0 holds
        // the name and index 1 the description.
        collect(dialog.getWindow().getDecorView(), fields);
        fields.get(0).getEditText().setText("job");
        fields.get(1).getEditText().setText("day work");
        // The save runs before the click returns; the DAO read on the next line already sees it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Tag saved = PassportApp.database.getTagDao().findById(work);
        assertEquals("job", saved.key);
        assertEquals("day work", saved.extra);
        // The colour is not touched in the dialog, so it stays as inserted in setUp.
        assertEquals(0xff3366cc, saved.color);

    }

    /** The passwords tab's second card: the entries without a tag. */
    private static PassportActivity<?, ?> openUncategorized() {
        // Card 1 is the uncategorized card, per the order checked in the first test.
        PassportActivity<?, ?> activity = Robolectric.buildActivity(PassportActivity.class).setup().get();
        activity.bottomNavigationBar.setSelectedItemId(R.id.bb_passports);
        idle();
        RecyclerView cards = (RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.fl_main).requireView();
        cards.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.fl_click_entry).performClick();
        idle();
        return activity;
    }

    @Test
    public void theUncategorizedCardListsTheRowsWithoutATag() {
        // The row is added before the activity starts. With bank's "-1" row it makes the two
        // untagged rows, while old.example is not listed.
        password("note.example", "erin", null);
        PassportActivity<?, ?> activity = openUncategorized();
        RecyclerView list = activity.findViewById(R.id.main_rv);
        waitForRows(list, 2);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("bank.example", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardTextView)).getText().toString());
    }

    @Test
    public void anEmptyListShowsTheFirstEntryAddedOnIt() {
        // every row has a tag: the uncategorized page opens on its placeholder
        Passwords row = PassportApp.database.getPasswordDao().findById(bank);
        // Giving the only "-1" row work's tag leaves no untagged row, so the uncategorized page
        // opens empty.
        row.tags = work + ",";
        PassportApp.database.getPasswordDao().updateAll(row);
        PassportActivity<?, ?> activity = openUncategorized();
        // While the page is empty there is no main_rv view at all.
        assertNull(activity.findViewById(R.id.main_rv));

        // the editor saves an entry without a tag
        activity.findViewById(R.id.fab).performClick();
        // Robolectric only records the editor activity, so the test inserts the row the editor
        // would save and then returns the recorded intent with result code 1 to the page.
        password("note.example", "erin", null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, 1, null);
        idle();
        // Once the result is handled, main_rv exists again and holds the single new row.
        RecyclerView list = activity.findViewById(R.id.main_rv);
        waitForRows(list, 1);
        assertEquals("note.example", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardTextView)).getText().toString());
    }

    /**
     * Inserts a tag with only a name and colour, and casts the id returned by insert to int.
     */
    static int tag(String name, int color) {
        Tag tag = new Tag();
        tag.key = name;
        tag.color = color;
        return (int) PassportApp.database.getTagDao().insert(tag);
    }

    /**
     * Inserts a password with a password derived from the name, fixed creation and modification
     * times, and the given tags string, which may be null; returns the new id cast to int.
     */
    static int password(String name, String user, String tags) {
        Passwords p = new Passwords();
        p.name = name;
        p.user = user;
        p.pw = "Pw-" + name + "-9!";
        p.tags = tags;
        p.time = new Date(1000L);
        p.lastModifiedTime = new Date(2000L);
        return (int) PassportApp.database.getPasswordDao().insertAndGetId(p);
    }

    /**
     * Adds each TextInputLayout without descending into it, so a layout nested inside another is
     * never collected.
     */
    static void collect(View view, java.util.List<TextInputLayout> into) {
        if (view instanceof TextInputLayout) into.add((TextInputLayout) view);
        else if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                collect(((android.view.ViewGroup) view).getChildAt(i), into);
    }
}
