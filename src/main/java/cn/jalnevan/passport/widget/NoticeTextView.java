/*
 * Text view that hides itself three seconds after being made visible. Making it VISIBLE starts a
 * HideTask, which sleeps off the UI thread and then sets GONE.
 */
package cn.jalnevan.passport.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;

public class NoticeTextView extends androidx.appcompat.widget.AppCompatTextView {
    public NoticeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            // Each VISIBLE call starts its own task, so a task from an earlier show can hide a
            // later one early.
            new HideTask().execute();
        }
    }

    // Hides the notice again after three seconds
    public class HideTask extends AsyncTask<Void, Void, Void> {
        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread. Setting GONE does not start another task.
            NoticeTextView.this.setVisibility(View.GONE);
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // After an interrupt the notice is hidden at once.
                e.printStackTrace();
            }
            return null;
        }
    }
}
