/*
 * Mutable row holder; rowId 0 makes insert assign a new id.
 */
package app.data.entity;

public class Fingerprint {
    public int rowId;

    public String name;

    public String packageName;

    public String fingerprint;

}
