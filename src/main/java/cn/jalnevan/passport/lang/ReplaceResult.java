/*
 * Holds two public boolean flags, pw and username, both starting false, that callers set and read
 * directly.
 */
package cn.jalnevan.passport.lang;

public class ReplaceResult {
    public boolean pw       = false;
    public boolean username = false;
}
