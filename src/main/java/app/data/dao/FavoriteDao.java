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

  FingerprintRecord findFirstByPackage(String packageName, int value);

  Cursor loadCursor(int... values);
}
