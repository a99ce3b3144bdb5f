/*
 * Lists the passwords in one tag, or the uncategorized ones when no tag id has been given.
 * TagFragment opens it either with an "id" argument or with no arguments for the uncategorized
 * card.
 */
package cn.jalnevan.passport.fragment.main.passwords;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.base.showcase.BaseShowcaseFragment;
import cn.jalnevan.passport.db.tables.TablePasswords;

public class ClassShowcaseFragment extends BaseShowcaseFragment {

    /**
     * The default of -1 means "uncategorized" and stays in place when setArguments is never
     * called.
     */
    int id = -1;

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        // Bundle.getInt returns 0 when the key is absent, so a bundle without "id" selects tag 0
        // and not the uncategorized set.
        this.id = bundle.getInt("id");
    }

    public int getTagId() {
        return id;
    }

    @Override
    public String getTitle() {
        return PassportApp.getApplication().getString(R.string.categories);
    }

    @Override
    public Cursor onCursor() {
        // Tags are stored as a comma-terminated list. For id 7, a row with tags "3,7," matches
        // ",7,", and "7,3," matches the "7," prefix. A row with "17," matches neither. With id -1,
        // the query picks rows whose tags are null, empty, a lone comma or start with "-1".
        return new TablePasswords().getImpl().get(id == -1 ? "tags LIKE '-1%' OR tags IS NULL OR tags = '' OR tags = ','" : "tags LIKE '%," + id + ",%' OR tags LIKE '" + id + ",%'", null).get();
    }

    @Override
    public View getSnackView() {
        // Anchors snackbars to the activity's main list, not to this fragment's own view.
        return getActivity().findViewById(R.id.main_rv);
    }

    @Override
    public int getTransition() {
        return FragmentTransaction.TRANSIT_FRAGMENT_OPEN;
    }
}
