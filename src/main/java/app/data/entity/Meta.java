/*
 * Plain public-field holder; rowId defaults to 0, key and value to null.
 */
package app.data.entity;

public class Meta {
    public int rowId;

    public String key;

    public String value;

}
