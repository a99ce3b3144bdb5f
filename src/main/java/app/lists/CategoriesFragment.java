/*
 * Lists password entries that belong to one category, or to none, by matching the category id
 * inside each row's comma-separated tags column. setArguments reads the id from the argument
 * bundle, and both the full query and the name search build their WHERE clause from it.
 */
package app.lists;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;

import app.lists.base.CursorListFragment;

public class CategoriesFragment extends CursorListFragment {
  /**
   * -1 selects entries with no category. setArguments overwrites it, and a bundle without "id"
   * yields 0.
   */
  public int categoryId = -1;

  @Override
  public Cursor getAllCursor() {
    // For id 3, this matches tags such as "3,5," or "1,3,". The -1 case matches tags that are
    // null, empty, a lone comma, or start with -1.
    return PassportApp.database.getReadableDatabase().query(
            "SELECT * FROM password WHERE " +
                    (categoryId == -1 ?
                            "tags LIKE '-1%' OR tags IS NULL OR tags = '' OR tags = ','" :
                            "tags LIKE '%," + categoryId + ",%' OR tags LIKE '" + categoryId + ",%'")
    );
  }

  /**
   * Search results are also sorted by the uppercased alphabet column.
   */
  @Override
  public Cursor queryMatching(String queryText) {
    // Single quotes are doubled so the search text stays inside the SQL string literal
    return PassportApp.database.getReadableDatabase().query(
            "SELECT * FROM `password` WHERE ("+(categoryId == -1?
                    "`tags` LIKE '-1%' OR `tags` IS NULL OR `tags` = '' OR `tags` = ','"
            :"`tags` LIKE '%,"+ categoryId+",%' OR `tags` LIKE '"+ categoryId+",%'")+") AND (`name` LIKE '%"+(queryText == null ? null : queryText.replace("'", "''"))+"%') ORDER BY UPPER(`alphabet`) ASC");
  }

  @Override
  public String getTitle(Context ctx) {
    return PassportApp.getInstance().getString(R.string.categories);
  }

  @Override
  public View getSnackView() {
    return requireActivity().findViewById(R.id.main_rv);
  }

  @Override
  public int getTransition() {
    return FragmentTransaction.TRANSIT_FRAGMENT_OPEN;
  }

  @Override
  public void setArguments(Bundle b) {
    super.setArguments(b);
    categoryId = b.getInt("id");
  }
}
