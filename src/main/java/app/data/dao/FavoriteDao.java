package app.data.dao;

import android.database.Cursor;

import app.data.entity.FingerprintRecord;

/**
 * The favorites DAO (table `favorites`), implemented by FavoriteDaoImpl. loadCursor accepts any
 * number of int values, including none.
 */
public interface FavoriteDao {
  void insert(FingerprintRecord record);

  void insertAll(FingerprintRecord... records);

  void delete(FingerprintRecord record);

  FingerprintRecord findByTypeAndLinkId(String type, int linkId);

  Cursor loadCursor(int... values);
}
