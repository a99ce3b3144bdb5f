package app.lists.base;

import Ssssssss.lIIlIIIIl.lIllIlII.QQOOOOOOO.lIllIlII_2;
import Ssssssss.lIIlIIIIl.lIllIlII.Sssssssssss.QQOOOOOOOOO_2;

import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.ui.activities.PassportActivity;
import cn.jalnevan.passport.widget.LinearLayoutManager;

import lIIlIIIIl.Sssss.lIIlIlIlii.Ooooooooooo;

import app.page.detail.PageContent;
import app.util.ListScrollHelper;
import app.ui.passlist.PassAdapter;

import me.saket.inboxrecyclerview.InboxRecyclerView;
import me.saket.inboxrecyclerview.page.ExpandablePageLayout;

/**
 * List page fed by getAllCursor and shown in an InboxRecyclerView, whose rows expand into the
 * main_rv_page page.
 */
public abstract class CursorListFragment extends Fragment implements PageContent {

    public InboxRecyclerView recyclerView;

    /// 表示当前的搜索查询字符串。用于记录用户输入的搜索内容。
    public String searchQuery;

    public boolean isExpandable() {
        return true;
    }

    public abstract Cursor getAllCursor();

    public void applyFilter(String query) {
        if (recyclerView != null) {
            PassAdapter adapter = (PassAdapter) recyclerView.getAdapter();
            adapter.getFilter().filter(query);
        }
        // Kept even when the list has no view yet, so refresh can apply it again.
        searchQuery = query;
    }

    public Cursor queryMatching(String str) {
        // Wraps the input in literal % signs for a substring match: "ab" becomes "%ab%".
        return PassportApp.database.passDao().searchByPattern(String.format("%%%s%%", str));
    }

    @Override
    public void L(View view, Bundle bundle) {
        super.L(view, bundle);
        recyclerView.setAdapter(new PassAdapter(this));
        ListScrollHelper.attachScrollBehavior(recyclerView, ((PassportActivity) Oooooooo()).fab, (EditText) Oooooooo().findViewById(R.id.et_search));
    }

    @Override
    public void refresh() {
        ((PassAdapter) recyclerView.getAdapter()).updateCursor(getAllCursor());
        // Reapplies the last search to the reloaded cursor, so the filter survives a refresh.
        if (searchQuery != null) {
            applyFilter(searchQuery);
        }
    }

    @Override
    public View q(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_all, viewGroup, false);
        this.recyclerView = (InboxRecyclerView) inflate.findViewById(R.id.main_rv);
        // 0 equals View.VISIBLE.
        this.recyclerView.setVisibility(0);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(Oooooooo()));
        this.recyclerView.addItemDecoration(new RecyclerView.Sssss() {
            // Extra space below the last item so the bottom navigation bar does not cover it.
            @Override
            public void QQOOOOOOOOO(Rect rect, View view, RecyclerView recyclerView, RecyclerView.Llllllll state) {
                // Only the last adapter position gets this space: the bar height plus 25 px, e.g.
                // a 56 px bar gives 81 px.
                if (((RecyclerView.LayoutParams) view.getLayoutParams()).lIllIlII() == CursorListFragment.this.recyclerView.getAdapter().Ssssssssss() - 1) {
                    rect.bottom += ((PassportActivity) CursorListFragment.this.Oooooooo()).bottomNavigationBar.getHeight() + 25;
                }
            }
        });
        this.recyclerView.setExpandablePage((ExpandablePageLayout) inflate.findViewById(R.id.main_rv_page));
        this.recyclerView.setTintPainter(lIllIlII_2.lIIlIlIlii(-1, 0.65f));
        this.recyclerView.getExpandablePage().Oooooooooo(new QQOOOOOOOOO_2() {
            @Override
            public void lIIlIlIlii(long j) {
                ((PassportActivity) CursorListFragment.this.Oooooooo()).enterSearch(CursorListFragment.this.Ccccccccc(R.string.detail));
                super.lIIlIlIlii(j);
            }

            @Override
            public void lIllIlII() {
                ((PassportActivity) CursorListFragment.this.Oooooooo()).resetToController();
                // On collapse, after resetToController, a transaction runs on the fragment in
                // main_rv_page, then the list reloads from getAllCursor.
                Ooooooooooo transaction = CursorListFragment.this.Oooooooo().Llllllllll().Ssssssssss();
                transaction.Oooooooooo(CursorListFragment.this.Oooooooo().Llllllllll().Mmmmmmmmm(R.id.main_rv_page));
                transaction.Ssssssssss();
                CursorListFragment.this.refresh();
                super.lIllIlII();
            }
        });
        this.recyclerView.addOnScrollListener(new RecyclerView.Ooooooo() {
            @Override
            public void lIIlIIIIl(RecyclerView recyclerView, int i, int i2) {
            }

            @Override
            public void lIllIlII(RecyclerView recyclerView, int i) {
                if (i == 0 && (((LinearLayoutManager) recyclerView.getLayoutManager()).c1() == recyclerView.getLayoutManager().Mmmmmmmm() - 1)) {
                    ((PassportActivity) CursorListFragment.this.k0()).bottomNavigationBar.setVisibility(View.VISIBLE);
                }
            }
        });
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) inflate.findViewById(R.id.srl_all);
        swipeRefreshLayout.setColorSchemeColors(Oooooooo().getResources().getColor(R.color.color_primary));
        // The spinner stops as soon as refresh returns.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            refresh();
            swipeRefreshLayout.setRefreshing(false);
        });
        // A separate cursor is opened only to count rows and closed at once. With zero rows,
        // fragment_nothing is returned instead, while recyclerView still points at the list that
        // is never shown.
        Cursor allCursor = getAllCursor();
        int count = allCursor.getCount();
        allCursor.close();
        return count == 0 ? layoutInflater.inflate(R.layout.fragment_nothing, viewGroup, false) : inflate;
    }
}
