package app.data.dao;

import app.data.entity.FingerprintEntry;

/**
 * Reads, inserts and deletes FingerprintEntry rows by id or name.
 */
public interface TagDao {
   FingerprintEntry findById(int id);

   FingerprintEntry findFirstByName(String name);

   void delete(FingerprintEntry entry);

   void insertAll(FingerprintEntry... entries);

   long insert(FingerprintEntry entry);
}
