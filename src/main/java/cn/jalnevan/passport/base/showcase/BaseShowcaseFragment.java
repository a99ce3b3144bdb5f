/*
 * Abstract list fragment that shows the rows of the subclass's Cursor in a RecyclerView through a
 * PasswordAdapter, with pull-to-refresh and links to the host activity's search box and floating
 * button. onCreateView builds the list and its spacing and scroll handling, but returns a separate
 * empty-state layout when the cursor has no rows. onViewCreated then attaches the adapter. The
 * last filter text is kept so onRefresh can apply it again after loading a fresh cursor. The host
 * must be a PassportActivity, because its bottom navigation bar and fab are read through a cast.
 */
package cn.jalnevan.passport.base.showcase;

import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.jalnevan.passport.R;
import cn.jalnevan.passport.adapter.PasswordAdapter;
import cn.jalnevan.passport.base.fragment.IBaseFragment;
import cn.jalnevan.passport.ui.activities.PassportActivity;
import cn.jalnevan.passport.utils.BindUtils;
import cn.jalnevan.passport.widget.FloatingActionButton;
import cn.jalnevan.passport.widget.LinearLayoutManager;

public abstract class BaseShowcaseFragment extends Fragment implements IBaseFragment {

    /**
     * Last text passed to onFilter; it stays null until the first filter and is applied again by
     * onRefresh.
     */
    private String filt;
    private RecyclerView rv;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_all, container, false);
        rv = rootView.findViewById(R.id.main_rv);
        rv.setVisibility(View.VISIBLE);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
                // Only the last item gets extra bottom space, equal to the navigation bar height
                // plus 25 pixels, so it can scroll clear of the bar; a 56 px bar gives 81 px.
                int lastPosition = rv.getAdapter().getItemCount() - 1;
                if (position == lastPosition) {
                    outRect.bottom += ((PassportActivity) getActivity()).bottomNavigationBar.getHeight() + 25;
                }
            }
        });
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                int lastVisibleItem = -1;
                // The check runs only once scrolling stops; reaching the last item brings the
                // bottom navigation bar back.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
                    // 通过LayoutManager找到当前显示的最后的item的position
                    if (layoutManager instanceof GridLayoutManager) {
                        lastVisibleItem = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
                    } else if (layoutManager instanceof LinearLayoutManager) {
                        lastVisibleItem = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                    } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                        // A staggered grid reports one last-visible position per span, and the
                        // largest counts; for spans showing 7 and 9, lastVisibleItem is 9.
                        StaggeredGridLayoutManager sl = (StaggeredGridLayoutManager) layoutManager;
                        int[] lastPositions = new int[sl.getSpanCount()];
                        sl.findLastVisibleItemPositions(lastPositions);
                        lastVisibleItem = findMax(lastPositions);
                    }
                    // If no manager type matched, lastVisibleItem stays -1, which equals
                    // getItemCount() - 1 only for an empty list, so the bar is shown in that case
                    // too.
                    if (lastVisibleItem == rv.getLayoutManager().getItemCount() - 1) {
                        if (getActivity() != null) {
                            ((PassportActivity) getActivity()).bottomNavigationBar.show();
                        }
                    }
                }
            }

            private int findMax(int[] lastPositions) {
                // Assumes at least one span, since the first element seeds the maximum.
                int max = lastPositions[0];
                for (int value : lastPositions) {
                    if (value > max) {
                        max = value;
                    }
                }
                return max;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }
        });
        final SwipeRefreshLayout srl = rootView.findViewById(R.id.srl_all);
        srl.setColorSchemeColors(getActivity().getResources().getColor(R.color.color_primary));
        // The spinner is stopped right after onRefresh returns, so the reload is treated as
        // finished by then.
        srl.setOnRefreshListener(() -> {
            onRefresh();
            srl.setRefreshing(false);
        });
        // With zero rows, the fragment_nothing layout is shown instead, and the list configured
        // above is not displayed.
        if (onCursor().getCount() == 0) {
            return inflater.inflate(R.layout.fragment_nothing, container, false);
        } else {
            return rootView;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is attached here, after the view exists, and is given this fragment.
        rv.setAdapter(new PasswordAdapter(BaseShowcaseFragment.this));
        FloatingActionButton fab = ((PassportActivity) getActivity()).fab;
        EditText et_search = getActivity().findViewById(R.id.et_search);
        BindUtils.bindRecyclerView(rv, fab, et_search);
    }

    @Override
    public void onFilter(String filt) {
        // Before the list exists the filter cannot run, but the text is still saved below for
        // later use.
        if (rv != null) {
            ((PasswordAdapter) rv.getAdapter()).getFilter().filter(filt);
        }
        this.filt = filt;
    }

    abstract public Cursor onCursor();


    @Override
    public void onRefresh() {
        ((PasswordAdapter) rv.getAdapter()).notifyDataSetChanged(onCursor());
        if (filt != null) onFilter(filt);
    }

    @Override
    public boolean canFilter() {
        // Every showcase list allows filtering.
        return true;
    }
}
