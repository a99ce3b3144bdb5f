package me.saket.inboxrecyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import me.saket.inboxrecyclerview.dimming.TintPainter;
import me.saket.inboxrecyclerview.page.ExpandablePageLayout;

/**
 * Stand-in for InboxRecyclerView (me.saket:inboxrecyclerview, not served here): a plain RecyclerView
 * that holds an ExpandablePageLayout. expandItem shows the page at once, collapse hides it again;
 * there is no animation and the tint painter is only kept.
 */
public class InboxRecyclerView extends RecyclerView {
    private ExpandablePageLayout page;
    private TintPainter tintPainter;
    private long expandedItemId = -1;

    public InboxRecyclerView(Context context) {
        super(context);
    }

    public InboxRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public InboxRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ExpandablePageLayout getExpandablePage() {
        return page;
    }

    public void setExpandablePage(ExpandablePageLayout page) {
        this.page = page;
    }

    public TintPainter getTintPainter() {
        return tintPainter;
    }

    public void setTintPainter(TintPainter tintPainter) {
        this.tintPainter = tintPainter;
    }

    public long getExpandedItemId() {
        return expandedItemId;
    }

    /** Shows the page for the item with this adapter id. */
    public void expandItem(long itemId) {
        if (page == null) {
            throw new IllegalStateException("Expandable page was not set");
        }
        expandedItemId = itemId;
        page.expand();
    }

    /** Hides the page again, if shown. */
    public void collapse() {
        if (page != null && page.isExpandedOrExpanding()) {
            page.collapse();
        }
        expandedItemId = -1;
    }
}
