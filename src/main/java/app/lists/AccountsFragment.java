/*
 * Shows every password entry in a cursor-backed list with an open transition. Snackbars are
 * anchored to this fragment's own view.
 */
package app.lists;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;

import app.lists.base.CursorListFragment;

public class AccountsFragment extends CursorListFragment {
    @Override
    public Cursor getAllCursor() {
        // Every row the password DAO returns is listed, with no filtering.
        return PassportApp.database.getPasswordDao().getAllRows();
    }

    @Override
    public String getTitle(Context ctx) {
        // The title is read through the application instance rather than the passed context, so
        // ctx goes unused.
        return PassportApp.getInstance().getString(R.string.account_or_describe);
    }

    @Override
    public View getSnackView() {
        return getView();
    }

    @Override
    public int getTransition() {
        return FragmentTransaction.TRANSIT_FRAGMENT_OPEN;
    }
}
