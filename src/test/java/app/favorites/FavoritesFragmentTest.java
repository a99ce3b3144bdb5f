/*
 * Drives the main PassportActivity to check the favourites page. Three password rows are written
 * and two are starred through the DAOs; the screen must then open on FavoritesFragment listing the
 * two starred rows. Unstarring one through its detail page and going back leaves one row.
 * Unstarring the last replaces the page with NoPasswordFragment. The helpers write through
 * PassportApp.database, so they run only after UnlockedStore.unlock.
 */
package app.favorites;

import static cn.jalnevan.passport.ListRows.idle;
import static cn.jalnevan.passport.ListRows.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

import app.data.entity.Favorite;
import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.UnlockedStore;
import cn.jalnevan.passport.db.room.PassportDatabase;
import cn.jalnevan.passport.fragment.NoPasswordFragment;
import cn.jalnevan.passport.db.room.structures.Passwords;
import cn.jalnevan.passport.ui.activities.PassportActivity;

@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest {

    @Test
    public void theFavouritesPageListsTheStarredRowsAndEmptiesWhenTheyAreUnstarred() {
        // the store of an earlier test in this sandbox was closed with its application
        PassportDatabase.INSTANCE = null;
        // Must come before the helpers, which write through PassportApp.database.
        UnlockedStore.unlock("master pw");
        int mail = password("mail.example", "alice");
        int bank = password("bank.example", "bob");
        // This row is not starred, so a list of two shows the page filters to favourites only.
        password("git.example", "carol");
        star(mail);
        star(bank);

        // the favourites item is the one selected at start: the two starred rows
        ActivityController<PassportActivity> screen = Robolectric.buildActivity(PassportActivity.class).setup();
        PassportActivity<?, ?> activity = screen.get();
        // Lets queued main-thread work run before the fragment and list are inspected.
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof FavoritesFragment);
        RecyclerView list = activity.findViewById(R.id.main_rv);
        // Waits for two rows to arrive before counting, since the adapter may still be empty right
        // after setup.
        waitForRows(list, 2);
        assertEquals(2, list.getAdapter().getItemCount());

        // unstar one on its detail page and go back: the list reloads with the other
        unstarFirstRow(activity, list);
        waitForRows(list, 1);
        assertEquals(1, list.getAdapter().getItemCount());
        // Records which row survived, since the test does not fix the list order. The favourite
        // lookup below is based on it.
        String left = ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardTextView)).getText().toString();

        // unstar the last: the page recreates the screen, which opens on the empty favourites page
        unstarFirstRow(activity, list);
        // If the remaining row was "bank.example", its id is bank, otherwise mail. Either way its
        // favourite row must now be gone.
        assertNull(PassportApp.database.getFavoriteDao().findByTypeAndLinkId("password", left.equals("bank.example") ? bank : mail));
        // Reads the activity through screen.get() again, since the page recreates the screen when
        // its last favourite goes.
        assertTrue(screen.get().getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof NoPasswordFragment);
    }

    static void unstarFirstRow(PassportActivity<?, ?> activity, RecyclerView list) {
        // Clicking the row's card button opens its detail page, and idle lets that transaction
        // finish.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardButton).performClick();
        idle();
        // btn_frequent on the detail page toggles the star off. Back then returns to the list,
        // which reloads.
        activity.findViewById(R.id.btn_frequent).performClick();
        activity.onBackPressed();
        idle();
    }

    static void star(int id) {
        Favorite favourite = new Favorite();
        favourite.type = "password";
        favourite.linkId = id;
        PassportApp.database.getFavoriteDao().insert(favourite);
    }

    static int password(String name, String user) {
        Passwords p = new Passwords();
        p.name = name;
        p.user = user;
        // Each row gets a distinct password, for example "Pw-mail.example-9!".
        p.pw = "Pw-" + name + "-9!";
        p.time = new Date(1000L);
        p.lastModifiedTime = new Date(2000L);
        // The returned long row id is cast to int for Favorite.linkId and the later lookups.
        return (int) PassportApp.database.getPasswordDao().insertAndGetId(p);
    }
}
