/*
 * Wires a RecyclerView to a floating action button and a search field. Scrolling hides or shows
 * the button, and any touch on the list drops focus and the soft keyboard from the search field,
 * but only while that field is empty. A private helper measures the BottomNavigationBar views that
 * a CoordinatorLayout lists as dependencies of the button.
 */
package cn.jalnevan.passport.utils;

import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.mcxiaoke.next.utils.AndroidUtils;
import com.mcxiaoke.next.utils.StringUtils;

import java.util.List;

/**
 * 列表与悬浮按钮联动的静态工具类
 */
public class BindUtils {
  public static void bindRecyclerView(RecyclerView recyclerView, final FloatingActionButton fab, final EditText txtSearchField) {
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Hides when dx < dy and shows otherwise: scrolling down (dy 12, dx 0) hides the button,
        // and scrolling up (dy -12) shows it again.
        if (dx < dy) {
          fab.hide();
        } else {
          fab.show();
        }
      }
    });
    recyclerView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        clearFocus(txtSearchField);
        // Returning false leaves the event unconsumed, so the list still scrolls normally.
        return false;
      }
    });
    // Intercepts nothing; every callback is a no-op.
    recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
      @Override
      public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        return false;
      }

      @Override
      public void onTouchEvent(RecyclerView rv, MotionEvent e) {
      }

      @Override
      public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
      }
    });
  }

  private static void clearFocus(EditText txtSearchField) {
    /* 搜索时使输入框失去焦点并隐藏软键盘 */
    if (StringUtils.isEmpty(txtSearchField.getText().toString())) {
      txtSearchField.clearFocus();
      AndroidUtils.hideSoftKeyboard(txtSearchField.getContext(), txtSearchField);
    }
  }

  private static float[] getFabTranslationYForBottomNavigationBar(CoordinatorLayout coordinatorLayout, FloatingActionButton fab) {
    float minOffset = 0;
    float minHeight = 0;
    final List<View> dependencies = coordinatorLayout.getDependencies(fab);
    for (int i = 0, z = dependencies.size(); i < z; i++) {
      final View view = dependencies.get(i);
      if (view instanceof BottomNavigationBar) {
        float view_height = view.getHeight();
        minHeight = view_height;
        // minOffset starts at 0 and can only fall, so a bar 56 px high at translationY 0 gives
        // {-56, 56}. minHeight keeps the last bar's height.
        minOffset = Math.min(minOffset, ViewCompat.getTranslationY(view) - view_height);
      }

    }
    return new float[]{minOffset, minHeight};
  }
}
