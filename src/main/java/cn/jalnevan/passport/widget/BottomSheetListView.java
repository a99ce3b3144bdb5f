/*
 * A ListView that handles every touch itself. While it is scrolled away from its top, it asks its
 * parent not to intercept the gesture, so the parent can only take over a drag when the list is at
 * its top.
 */
package cn.jalnevan.passport.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class BottomSheetListView extends ListView {
    public BottomSheetListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns false for a null or empty view. topEdge is true when the first visible item isn't
     * position 0 or the first child's top isn't 0; since bottomEdge also requires topEdge, the
     * result is true exactly when topEdge is.
     */
    public boolean isAtEdge(AbsListView view) {
        if (view == null || view.getChildCount() <= 0) {
            return false;
        }
        boolean topEdge =
                view.getFirstVisiblePosition() != 0
                        || view.getChildAt(0).getTop() != 0;
        boolean bottomEdge =
                topEdge
                        && (view.getLastVisiblePosition() == view.getChildCount());
        return topEdge || bottomEdge;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true routes every event to this list's own onTouchEvent instead of to its
        // children.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isAtEdge(this))
            getParent().requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(ev);
    }
}
