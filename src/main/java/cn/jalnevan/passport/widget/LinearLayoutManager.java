/*
 * RecyclerView layout manager that ignores IndexOutOfBoundsException thrown during child layout or
 * vertical scrolling, so a list whose adapter and layout disagree does not crash.
 */
package cn.jalnevan.passport.widget;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

public final class LinearLayoutManager extends androidx.recyclerview.widget.LinearLayoutManager {
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException ignored) {
        }
    }


    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            return super.scrollVerticallyBy(dy, recycler, state);
        } catch (IndexOutOfBoundsException ignored) {
        }
        // Reached only after the exception. Zero tells RecyclerView that nothing scrolled.
        return (0);
    }

    public LinearLayoutManager(Context context) {
        super(context);
    }
}
