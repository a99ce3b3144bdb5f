/*
 * Shows a list of password entries read from a cursor, in an InboxRecyclerView whose rows expand
 * into a detail page; subclasses supply the rows through getAllCursor. onCreateView builds the
 * list and wires its expand and collapse callbacks, swipe-to-refresh and scroll listeners, and it
 * returns an empty placeholder instead when there are no rows. onViewCreated then attaches a
 * PassAdapter. refresh loads a fresh cursor into that adapter and applies the query kept in
 * searchQuery again. applyFilter records each query, so later refreshes keep the same filter.
 */
package app.lists.base;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.ui.activities.PassportActivity;
import cn.jalnevan.passport.widget.LinearLayoutManager;

import app.page.detail.PageContent;
import app.util.ListScrollHelper;
import app.ui.passlist.PassAdapter;

import me.saket.inboxrecyclerview.InboxRecyclerView;
import me.saket.inboxrecyclerview.dimming.TintPainter;
import me.saket.inboxrecyclerview.page.SimplePageStateChangeCallbacks;

public abstract class CursorListFragment extends Fragment implements PageContent {

    /**
     * Assigned in onCreateView even when the placeholder is returned, so it can point at a list
     * that is not on screen; it is null before the first onCreateView, which is why applyFilter
     * checks it.
     */
    public InboxRecyclerView recyclerView;

    /// 表示当前的搜索查询字符串。用于记录用户输入的搜索内容。
    public String searchQuery;

    public boolean isExpandable() {
        return true;
    }

    public abstract Cursor getAllCursor();

    /**
     * Filters through the adapter only once the view exists, but always stores the query; a call
     * made earlier just records it for the next refresh.
     */
    public void applyFilter(String query) {
        if (recyclerView != null) {
            PassAdapter adapter = (PassAdapter) recyclerView.getAdapter();
            adapter.getFilter().filter(query);
        }
        searchQuery = query;
    }

    /**
     * The format turns each "%%" into a single "%", so for "abc" the DAO receives "%abc%",
     * matching the text anywhere in the name.
     */
    public Cursor queryMatching(String str) {
        return PassportApp.database.getPasswordDao().findByNameCursor(String.format("%%%s%%", str));
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The adapter is created after onCreateView returns, so it is also set on the list that
        // stays hidden behind the placeholder; it receives this fragment.
        recyclerView.setAdapter(new PassAdapter(this));
        // Requires the host activity to be PassportActivity, since its FAB and the search field
        // are tied to list scrolling here.
        ListScrollHelper.attachScrollBehavior(recyclerView, ((PassportActivity) getActivity()).fab, getActivity().findViewById(R.id.et_search));
    }

    @Override
    public void refresh() {
        // While the empty placeholder is on screen, the view is made again (in two transactions,
        // as one that detaches and attaches is folded away): onCreateView counts the rows anew.
        if (getView() != null && getView().findViewById(R.id.main_rv) == null) {
            getParentFragmentManager().beginTransaction().detach(this).commitNowAllowingStateLoss();
            getParentFragmentManager().beginTransaction().attach(this).commitNowAllowingStateLoss();
            return;
        }
        ((PassAdapter) recyclerView.getAdapter()).updateCursor(getAllCursor());
        if (searchQuery != null) {
            applyFilter(searchQuery);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_all, viewGroup, false);
        this.recyclerView = inflate.findViewById(R.id.main_rv);
        this.recyclerView.setVisibility(View.VISIBLE);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            // Extra space below the last item so the bottom navigation bar does not cover it.
            @Override
            public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
                // The position is compared with the fragment's own adapter count; with 10 items,
                // only position 9 gets the bottom navigation bar's height plus 25 px of extra
                // space.
                if (((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition() == CursorListFragment.this.recyclerView.getAdapter().getItemCount() - 1) {
                    rect.bottom += ((PassportActivity) CursorListFragment.this.getActivity()).bottomNavigationBar.getHeight() + 25;
                }
            }
        });
        this.recyclerView.setExpandablePage(inflate.findViewById(R.id.main_rv_page));
        // Tints the part of the list left uncovered by the expanding page with white at 0.65
        // opacity.
        this.recyclerView.setTintPainter(TintPainter.uncoveredArea(Color.WHITE, 0.65f));
        this.recyclerView.getExpandablePage().addStateChangeCallbacks(new SimplePageStateChangeCallbacks() {
            @Override
            public void onPageAboutToExpand(long j) {
                ((PassportActivity) CursorListFragment.this.getActivity()).enterSearch(CursorListFragment.this.getString(R.string.detail));
                super.onPageAboutToExpand(j);
            }

            @Override
            public void onPageCollapsed() {
                ((PassportActivity) CursorListFragment.this.getActivity()).resetToController();
                // After a collapse, the activity is reset and the fragment in the main_rv_page
                // container is removed; the list is then refreshed so changes made in the detail
                // page show.
                FragmentTransaction transaction = CursorListFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                transaction.remove(CursorListFragment.this.getActivity().getSupportFragmentManager().findFragmentById(R.id.main_rv_page));
                transaction.commit();
                CursorListFragment.this.refresh();
                super.onPageCollapsed();
            }
        });
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int i, int i2) {
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Runs only when scrolling stops; with 20 items, the bar is shown again once
                // position 19 is completely visible.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && (((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition() == recyclerView.getLayoutManager().getItemCount() - 1)) {
                    ((PassportActivity) CursorListFragment.this.requireActivity()).bottomNavigationBar.setVisibility(View.VISIBLE);
                }
            }
        });
        SwipeRefreshLayout swipeRefreshLayout = inflate.findViewById(R.id.srl_all);
        swipeRefreshLayout.setColorSchemeColors(getActivity().getResources().getColor(R.color.color_primary));
        // refresh runs synchronously, so the spinner is stopped right after the new cursor is in
        // place.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            refresh();
            swipeRefreshLayout.setRefreshing(false);
        });
        // A separate cursor is opened only to count rows and closed at once. With zero rows (or no
        // cursor, as FavoritesFragment gives while it recreates the activity), fragment_nothing is
        // returned instead, while recyclerView still points at the list that is never shown;
        // refresh makes the view again then.
        Cursor allCursor = getAllCursor();
        int count = allCursor == null ? 0 : allCursor.getCount();
        if (allCursor != null) allCursor.close();
        return count == 0 ? layoutInflater.inflate(R.layout.fragment_nothing, viewGroup, false) : inflate;
    }
}
