package app.data.entity;

/**
 * Public mutable fields. rowId and rank default to 0, key to null.
 */
public class Favorite {
    public int rowId;
    public String key;

    public int rank;

}
