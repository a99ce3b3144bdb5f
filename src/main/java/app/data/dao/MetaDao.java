package app.data.dao;

import java.util.List;

import app.data.entity.FingerprintLink;

public interface MetaDao {
    /**
     * Returns the first row with this name, or null when none matches.
     */
    FingerprintLink findByName(String name);

    List<FingerprintLink> getAll();

    void insert(FingerprintLink fingerprintLink);

    void insertAll(FingerprintLink... fingerprintLinks);
}
