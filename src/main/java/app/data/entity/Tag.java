/*
 * Plain public-field holder; rowId and color default to 0, key and extra to null.
 */
package app.data.entity;

public class Tag {
    public int rowId;
    public String key;

    public int color;
    public String extra = null;

}
