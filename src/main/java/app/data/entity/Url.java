package app.data.entity;

/**
 * Plain public-field holder. Ints default to 0 and url to null.
 */
public class Url {
    public int rowId;

    public String url;

    public int passId;

}
