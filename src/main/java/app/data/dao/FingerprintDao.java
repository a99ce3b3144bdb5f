package app.data.dao;

import app.data.entity.Fingerprint;

/**
 * The d_fingerprints DAO, implemented by FingerprintDaoImpl: lookups by package, or by package and
 * fingerprint, with insert and delete.
 */
public interface FingerprintDao {
   Fingerprint findByPackage(String packageName);

   Fingerprint findByPackageAndFingerprint(String packageName, String fingerprint);

   void insertAll(Fingerprint... fingerprints);

   void insert(Fingerprint fingerprint);

   void delete(Fingerprint fingerprint);
}
