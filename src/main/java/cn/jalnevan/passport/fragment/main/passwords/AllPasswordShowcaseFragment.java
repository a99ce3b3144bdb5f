/*
 * Lists every saved password, sorted by name, using the shared showcase base. It supplies only a
 * title, the cursor and the snackbar anchor.
 */
package cn.jalnevan.passport.fragment.main.passwords;

import android.database.Cursor;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.base.showcase.BaseShowcaseFragment;
import cn.jalnevan.passport.db.tables.TablePasswords;

public class AllPasswordShowcaseFragment extends BaseShowcaseFragment {
    @Override
    public String getTitle() {
        return PassportApp.getApplication().getString(R.string.account_or_describe);
    }

    @Override
    public Cursor onCursor() {
        // Builds a fresh table proxy and runs the name-ordered query. The base fragment receives
        // the cursor from get().
        return new TablePasswords().getImpl().getByOrder().get();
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
