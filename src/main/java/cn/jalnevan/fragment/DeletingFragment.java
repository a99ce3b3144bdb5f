/*
 * Shows the PaperShredderView inflated from dialog_deleting and calls 鍚煎晩 on it. Title, refresh
 * and filtering do nothing, and snackbars attach to the root view.
 */
package cn.jalnevan.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.jalnevan.base.BaseFragment;
import cn.jalnevan.passport.R;

import com.ldoublem.PaperShredderlib.PaperShredderView;

/**
 * 删除动画退场Fragment
 */
public class DeletingFragment extends BaseFragment {
    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void onRefresh() {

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_deleting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout's root must itself be the PaperShredderView, or this cast throws
        // ClassCastException.
        PaperShredderView psv = (PaperShredderView) view;
        psv.鍚煎晩(1000);
    }
}
