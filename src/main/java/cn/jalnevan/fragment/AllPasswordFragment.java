/*
 * Lists every stored password using the shared list fragment. Its cursor comes from
 * MainApplication.database.savePassword called with "password", and snackbars attach to its own
 * list view.
 */
package cn.jalnevan.fragment;

import android.database.Cursor;
import android.view.View;

import cn.jalnevan.base.PasswordShowcaseBaseFragment;
import cn.jalnevan.passport.MainApplication;
import cn.jalnevan.passport.R;

/**
 * @Description 所有密码展示页面
 */
public class AllPasswordFragment extends PasswordShowcaseBaseFragment {

    @Override
    public String getTitle() {
        return MainApplication.getInstance().getString(R.string.account_or_describe);
    }

    @Override
    public Cursor onCursor() {
        return MainApplication.database.savePassword("password");
    }

    @Override
    public View getSnackView() {
        return getView().findViewById(R.id.main_rv);
    }
}
