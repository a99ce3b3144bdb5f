package app.data.dao;

import android.database.Cursor;

import app.data.entity.Favorite;

/**
 * The favorites DAO (table `favorites`), implemented by FavoriteDaoImpl. loadCursor accepts any
 * number of int values, including none.
 */
public interface FavoriteDao {
  void insert(Favorite record);

  void insertAll(Favorite... records);

  void delete(Favorite record);

  Favorite findByTypeAndLinkId(String type, int linkId);

  Cursor loadCursor(int... values);
}
