/*
 * Declares access to password entries: single and bulk writes, deletion, lookups by name, alias,
 * id or name plus user, and full listings, some returned as a Cursor rather than a list.
 */
package app.data.dao;

import android.database.Cursor;

import cn.jalnevan.passport.db.room.structures.Passwords;

import java.util.List;

public interface PasswordDao {
    void insert(Passwords password);

    void updateAll(Passwords... passwords);

    List<Passwords> findByName(String key);

    void delete(Passwords... passwords);

    List<Passwords> getAll();

    List<Passwords> getAllWithHotp();

    Cursor getAllCursor();

    List<Passwords> findByAlias(int alias);

    Cursor findByNameCursor(String key );

    long insertAndGetId(Passwords passwords);

    Passwords findById(int passId);

    Cursor getAllRows();

    Passwords findByNameAndUser(String name, String user);

}
