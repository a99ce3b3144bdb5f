/*
 * Shows or hides the page at once and passes 0 as the animation duration to the about-to
 * callbacks, where the library animates the change and passes the animation's length.
 */
package me.saket.inboxrecyclerview.page;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for InboxRecyclerView's ExpandablePageLayout (me.saket:inboxrecyclerview, not served here):
 * a FrameLayout hidden until expanded. expand() makes it visible and calls the callbacks'
 * onPageAboutToExpand/onPageExpanded; collapse() hides it and calls onPageAboutToCollapse/onPageCollapsed.
 * No animation and no pull gesture: the pull-to-collapse interceptor is only kept.
 */
public class ExpandablePageLayout extends FrameLayout {
    private final List<SimplePageStateChangeCallbacks> callbacks = new ArrayList<>();
    private OnPullToCollapseInterceptor pullToCollapseInterceptor;
    private boolean expanded;

    public ExpandablePageLayout(Context context) {
        super(context);
        setVisibility(View.INVISIBLE);
    }

    public ExpandablePageLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.INVISIBLE);
    }

    public boolean isExpandedOrExpanding() {
        return expanded;
    }

    public boolean isCollapsedOrCollapsing() {
        return !expanded;
    }

    public void setPullToCollapseInterceptor(OnPullToCollapseInterceptor interceptor) {
        this.pullToCollapseInterceptor = interceptor;
    }

    public OnPullToCollapseInterceptor getPullToCollapseInterceptor() {
        return pullToCollapseInterceptor;
    }

    public void addStateChangeCallbacks(SimplePageStateChangeCallbacks callback) {
        callbacks.add(callback);
    }

    public void removeStateChangeCallbacks(SimplePageStateChangeCallbacks callback) {
        callbacks.remove(callback);
    }

    /** Shows the page (called by InboxRecyclerView.expandItem). */
    public void expand() {
        if (expanded) {
            return;
        }
        expanded = true;
        for (SimplePageStateChangeCallbacks callback : new ArrayList<>(callbacks)) {
            callback.onPageAboutToExpand(0);
        }
        setVisibility(View.VISIBLE);
        bringToFront();
        for (SimplePageStateChangeCallbacks callback : new ArrayList<>(callbacks)) {
            callback.onPageExpanded();
        }
    }

    /** Hides the page. */
    public void collapse() {
        if (!expanded) {
            return;
        }
        expanded = false;
        for (SimplePageStateChangeCallbacks callback : new ArrayList<>(callbacks)) {
            callback.onPageAboutToCollapse(0);
        }
        setVisibility(View.INVISIBLE);
        for (SimplePageStateChangeCallbacks callback : new ArrayList<>(callbacks)) {
            callback.onPageCollapsed();
        }
    }
}
