/*
 * Lists password entries that carry a non-null, non-empty hotp value. It uses the base cursor list
 * with a close transition and snackbars anchored to the fragment's root view.
 */
package app.tfa;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;

import java.util.HashMap;

import app.lists.base.CursorListFragment;

public final class TfaCodesFragment extends CursorListFragment  {
    public HashMap cache;

    @Override
    public Cursor getAllCursor() {
        return PassportApp.database
                .getReadableDatabase()
                .query(
                        "SELECT * FROM password WHERE `hotp` IS NOT NULL AND `hotp` <> ''");
    }

    /**
     * Does nothing when cache is null; otherwise it empties the map in place.
     */
    public void clearCache() {
        HashMap cache = this.cache;
        if (cache != null) {
            cache.clear();
        }
    }

    @Override
    public String getTitle(Context ctx) {
        return ctx.getString(R.string.tab_title_tfa_codes);
    }

    @Override
    public View getSnackView() {
        return requireView();
    }

    @Override
    public int getTransition() {
        return FragmentTransaction.TRANSIT_FRAGMENT_CLOSE;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cache is cleared after the base class tears down the view, so its entries do not
        // outlive that view.
        this.clearCache();
    }
}
