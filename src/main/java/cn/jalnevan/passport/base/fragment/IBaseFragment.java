/*
 * Contract for fragments offering filtering, refresh, a title, a snackbar anchor view and a
 * transition value.
 */
package cn.jalnevan.passport.base.fragment;

import android.view.View;

public interface IBaseFragment {
    void onFilter(String filt);

    String getTitle();

    boolean canFilter();

    void onRefresh();

    View getSnackView();

    int getTransition();
}
