package app.data.entity;

/**
 * Public mutable fields. rowId and linkId default to 0, type to null.
 */
public class Favorite {
    public int rowId;
    public String type;

    public int linkId;

}
