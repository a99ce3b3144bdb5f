package app.data.dao;

import app.data.entity.Fingerprint;

/**
 * Fingerprint lookups by name, or by name and package, with insert and delete.
 */
public interface PasswordDao3 {
   Fingerprint findFirstByName(String name);

   Fingerprint findFirstByNameAndPackage(String name, String packageName);

   void insertAll(Fingerprint... fingerprints);

   void insert(Fingerprint fingerprint);

   void delete(Fingerprint fingerprint);
}
