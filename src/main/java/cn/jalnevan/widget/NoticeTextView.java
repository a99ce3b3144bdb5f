/*
 * Text view that hides itself three seconds after being made visible, much like a toast.
 */
package cn.jalnevan.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class NoticeTextView extends AppCompatTextView {

	public NoticeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility == android.view.View.VISIBLE) {
			// Each VISIBLE call starts its own timer. The later GONE also goes through this method
			// but starts no task.
			new HideTask().execute();
		}
	}

	// 此任务是将提示信息框 隐藏 (类似于Toast提示)
	// 继承AsyncTask，设置输入为void型,无返回 更新操作
	private class HideTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// 子线程做耗时操作
			try {
				Thread.sleep(3000); // 让其线程 阻塞3s后
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null; // 返回为null，跳转至onPostExecute
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the main thread after the wait, and still hides the view if the sleep was
			// interrupted.
			setVisibility(android.view.View.GONE);
		}
	}
}
