/*
 * Attaches scroll and touch behavior to a RecyclerView that sits alongside an add button and a
 * search bar. Scrolling hides or shows the button by comparing the scroll deltas. Touching the
 * list drops focus and hides the keyboard only when the search bar is empty. The item touch
 * listener passes every event through unchanged.
 */
package app.util;

import com.mcxiaoke.next.utils.AndroidUtils;
import com.mcxiaoke.next.utils.StringUtils;

import android.view.MotionEvent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ListScrollHelper {
    public static void hideKeyboard(EditText searchBar) {
        // The keyboard stays up while the search bar holds text, so a typed query can still be
        // edited.
        if (StringUtils.isEmpty(searchBar.getText().toString())) {
            searchBar.clearFocus();
            // 软键盘
            AndroidUtils.hideSoftKeyboard(searchBar.getContext(), searchBar);
        }
    }

    public static void attachScrollBehavior(RecyclerView recyclerView, FloatingActionButton passAdd,
                                            EditText searchBar) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A downward scroll with dy=12 and dx=0 gives 0 < 12, so the button hides; an
                // upward scroll with dy=-12 gives 0 < -12 false, so it shows.
                if (dx < dy)
                    passAdd.hide();
                else
                    passAdd.show();
            }
        });
        // 触摸列表时收起键盘
        recyclerView.setOnTouchListener((touchedView, motionEvent) -> {
            hideKeyboard(searchBar);
            // Returning false leaves the touch unconsumed, so the RecyclerView still scrolls and
            // delivers clicks.
            return false;
        });

        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView,
                                                 MotionEvent motionEvent) {
                // Never intercepting, with empty handlers below, leaves item touches to the
                // children.
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {
            }
        });
    }
}
