package app.data.dao;

import java.util.List;

import app.data.entity.FingerprintRow;

public interface UrlDao {
    // Deletes the given rows, matched by their _id.
    void deleteAll(List<FingerprintRow> list);

    void insert(FingerprintRow url);

    /**
     * Returns every row whose pass_id equals passId, or an empty list.
     */
    List<FingerprintRow> findByPassId(int passId);
}
