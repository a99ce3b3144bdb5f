package me.saket.inboxrecyclerview.page;

/**
 * Stand-in for InboxRecyclerView's OnPullToCollapseInterceptor (me.saket:inboxrecyclerview, not served
 * here): asked whether the page's content takes a pull gesture instead of the page collapsing.
 */
public interface OnPullToCollapseInterceptor {
    InterceptResult onInterceptPullToCollapseGesture(float downX, float downY, boolean upwardPull);
}
