package app.data.dao;

import java.util.List;

import app.data.entity.Url;

public interface UrlDao {
    // Deletes the given rows, matched by their _id.
    void deleteAll(List<Url> list);

    void insert(Url url);

    /**
     * Returns every row whose pass_id equals passId, or an empty list.
     */
    List<Url> findByPassId(int passId);
}
