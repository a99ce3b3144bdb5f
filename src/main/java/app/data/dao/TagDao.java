package app.data.dao;

import app.data.entity.Tag;

/**
 * Reads, inserts and deletes Tag rows by id or name.
 */
public interface TagDao {
   Tag findById(int id);

   Tag findFirstByName(String name);

   void delete(Tag entry);

   void insertAll(Tag... entries);

   long insert(Tag entry);
}
