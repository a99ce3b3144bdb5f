package me.saket.inboxrecyclerview.page;

/**
 * Stand-in for InboxRecyclerView's SimplePageStateChangeCallbacks (me.saket:inboxrecyclerview, not
 * served here): told by ExpandablePageLayout when its page is about to show and when it was hidden.
 * Every method does nothing by default.
 */
public abstract class SimplePageStateChangeCallbacks {
    public void onPageAboutToExpand(long expandAnimDuration) {
    }

    public void onPageExpanded() {
    }

    public void onPageAboutToCollapse(long collapseAnimDuration) {
    }

    public void onPageCollapsed() {
    }
}
