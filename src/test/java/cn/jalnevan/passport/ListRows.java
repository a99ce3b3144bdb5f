package cn.jalnevan.passport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Test helper: the lists load their rows on a worker thread and post them to the main looper,
 * so a test runs the looper until the list shows the rows it expects (or about 3 s have passed).
 */
public final class ListRows {
    private ListRows() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitForRows(RecyclerView list, int rows) {
        for (int i = 0; i < 300 && list.getAdapter().getItemCount() != rows; i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }
}
