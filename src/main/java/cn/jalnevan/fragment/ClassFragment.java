/*
 * Lists the passwords that carry one tag, chosen by the id taken from the arguments Bundle. When
 * no arguments are ever set, id stays -1.
 */
package cn.jalnevan.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import cn.jalnevan.base.PasswordShowcaseBaseFragment;
import cn.jalnevan.passport.MainApplication;
import cn.jalnevan.passport.R;

public class ClassFragment extends PasswordShowcaseBaseFragment {

    int id = -1;

    @Override
    public String getTitle() {
        return MainApplication.getInstance().getString(R.string.categories);
    }

    @Override
    public Cursor onCursor() {
        // For id 3 the filter is tags LIKE '%,3,%' OR tags LIKE '3,%', which matches 3 between
        // commas, or at the start followed by a comma. For -1 it matches rows whose tags start
        // with -1 or are null.
        return MainApplication.database.getReadableDatabase().query("password", null,
                id == -1 ? "tags LIKE '-1%' OR tags IS NULL" : "tags LIKE '%," + id + ",%' OR tags LIKE '" + id + ",%'",
                null, null, null, null);
    }

    @Override
    public View getSnackView() {
        return getActivity().findViewById(R.id.main_rv);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // A Bundle with no "id" key yields 0 here.
        id = args.getInt("id");
    }

    public int getTagId() {
        return id;
    }
}
