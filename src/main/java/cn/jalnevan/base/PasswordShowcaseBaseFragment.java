/*
 * Shared base for fragments that list passwords from a database cursor in a fast-scroll
 * RecyclerView with pull-to-refresh. Subclasses supply only the cursor, through onCursor.
 * onCreateView builds the list, onViewCreated attaches a PasswordAdapter over the cursor, and
 * onRefresh hands the adapter a fresh cursor. The last filter key is remembered so that a refresh
 * applies it again.
 */
package cn.jalnevan.base;

import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.jalnevan.adapter.PasswordAdapter;
import cn.jalnevan.passport.MainActivity;
import cn.jalnevan.passport.R;
import cn.jalnevan.utils.ViewUtils;

import com.jaredrummler.fastscrollrecyclerview.FastScrollRecyclerView;

/**
 * @Description 密码展示界面基类
 */
public abstract class PasswordShowcaseBaseFragment extends BaseFragment {

    private RecyclerView rv;
    private String filterKey;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        {
            View v = inflater.inflate(R.layout.fragment_all, null);
            rv = (FastScrollRecyclerView) v.findViewById(R.id.main_rv);
            // The host activity must be MainActivity; its floating action button is linked to this
            // list's scrolling.
            FloatingActionButton fab = ((MainActivity) getActivity()).fab;
            assert rv != null;
            rv.setVisibility(View.VISIBLE);
            rv.setLayoutManager(new LinearLayoutManager(getActivity()));
            rv.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // Adds 25 pixels below the last row only, for example position 9 of 10 items.
                    // It reads the adapter, which onViewCreated sets before the list is laid out.
                    if (((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition() == rv.getAdapter().getItemCount() - 1)
                        outRect.bottom += 25;
                }
            });
            ViewUtils.linkFab(rv, fab);
            final SwipeRefreshLayout srl = (SwipeRefreshLayout) v.findViewById(R.id.srl_all);
            srl.setColorSchemeColors(getActivity().getResources().getColor(R.color.color_primary));
            srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    PasswordShowcaseBaseFragment.this.onRefresh();
                    // onRefresh runs synchronously, so the spinner is stopped as soon as it
                    // returns.
                    srl.setRefreshing(false);
                }
            });
            return v;
        }
    }

    public abstract Cursor onCursor();

    @Override
    public void onFilter(String key) {
        // Before the list exists, only the key is stored.
        if (rv != null) ((PasswordAdapter) rv.getAdapter()).getFilter().filter(key);
        filterKey = key;
    }

    @Override
    public boolean canFilter() {
        return true;
    }

    @Override
    public void onRefresh() {
        ((PasswordAdapter) rv.getAdapter()).notifyDataSetChanged(onCursor());
        // The saved key is applied again to the data from the new cursor.
        if (filterKey != null) onFilter(filterKey);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rv.setAdapter(new PasswordAdapter(this, onCursor()));
    }
}
