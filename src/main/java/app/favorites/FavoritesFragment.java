/*
 * Lists the entries marked as favorites. It collects the link_id column of every row in the
 * favorites table and hands those ids to the favorite DAO, which supplies the cursor for the list.
 */
package app.favorites;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;

import app.lists.base.CursorListFragment;

public class FavoritesFragment extends CursorListFragment {
    @Override
    public Cursor getAllCursor() {
        Cursor favoritesCursor = PassportApp.database.queryTable("favorites");
        // With no favorites, the hosting activity is recreated and no cursor is returned.
        if (favoritesCursor.getCount() <= 0) {
            requireActivity().recreate();
            return null;
        } else {
            favoritesCursor.moveToFirst();
            int[] favIds = new int[favoritesCursor.getCount()];
            // The cursor already sits on the first row, so the loop reads before it advances.
            // favIds is sized by getCount, so three rows fill indexes 0 to 2 and the loop stops
            // when moveToNext fails.
            for (int i = 0; true; i++) {
                favIds[i] = favoritesCursor.getInt(favoritesCursor.getColumnIndexOrThrow("link_id"));
                if (!favoritesCursor.moveToNext()) {
                    break;
                }
            }
            favoritesCursor.close();
            return PassportApp.database.getFavoriteDao().loadCursor(favIds);
        }
    }

    @Override
    public String getTitle(Context ctx) {
        return ctx.getString(R.string.tab_title_favorite);
    }

    @Override
    public View getSnackView() {
        return null;
    }

    @Override
    public int getTransition() {
        return FragmentTransaction.TRANSIT_FRAGMENT_CLOSE;
    }

    @Override
    public boolean isExpandable() {
        return false;
    }
}
