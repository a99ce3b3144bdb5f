/*
 * Placeholder page with no title and no filtering. Snackbars go to its root view, and a refresh
 * rebuilds the whole host activity.
 */
package cn.jalnevan.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.jalnevan.base.BaseFragment;
import cn.jalnevan.passport.R;

/**
 * @Description 无密码显示页时进入
 */
public class NoPasswordFragment extends BaseFragment {

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * 刷新事件会造成重建
     */
    @Override
    public void onRefresh() {
        getActivity().recreate();
    }

    @Override
    public boolean canFilter() {
        return false;
    }

    @Override
    public void onFilter(String key) {

    }

    @Override
    public View getSnackView() {
        return getView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With a null parent, the layout root's own layout parameters are not applied by the
        // inflater.
        return inflater.inflate(R.layout.fragment_nothing, null);
    }
}
