/*
 * Declares lookup, listing and insertion of name/value meta entries.
 */
package app.data.dao;

import java.util.List;

import app.data.entity.Meta;

public interface MetaDao {
    Meta findByName(String name);

    List<Meta> getAll();

    void insert(Meta meta);

    void insertAll(Meta... metas);
}
