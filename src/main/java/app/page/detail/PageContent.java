package app.page.detail;

import android.content.Context;
import android.view.View;

/**
 * What a page fragment supplies to its host: title, icon resource, header view and refresh.
 */
public interface PageContent
{
	String getTitle(Context ctx);

	int getIconRes();

	View getHeaderView();

	void refresh();
}
