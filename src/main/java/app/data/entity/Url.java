package app.data.entity;

/**
 * Plain public-field holder. Ints default to 0 and label to null.
 */
public class Url {
    public int rowId;

    public String label;

    public int sequence;

}
