package app.page.detail;

import android.content.Context;
import android.view.View;

/**
 * What a page fragment supplies to its host: title, fragment transition, snackbar view and refresh.
 */
public interface PageContent
{
	String getTitle(Context ctx);

	int getTransition();

	View getSnackView();

	void refresh();
}
