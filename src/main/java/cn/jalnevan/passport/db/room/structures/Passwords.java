/*
 * Plain record for one saved password entry, with defaults for the fields a new entry leaves
 * unset.
 */
package cn.jalnevan.passport.db.room.structures;

import cn.jalnevan.passport.graphics.SerializableBitmap;

import java.util.Date;

/**
 * Password Entity Model
 */
public class Passwords {

    public int _id;

    public String pw;

    public String user;

    public String name;

    public String remark;

    public String tags = "-1";

    public Date time;

    public Date lastModifiedTime;

    public int alias = -1;

    public SerializableBitmap icon;

    @Deprecated
    public String url = null;

    public String hotp = null;

    public String saved_from = "android/3.2";

    public String af_package = null;

    public String alphabet = "#";

    public int count=0;

    /**
     * Equality rests only on the hash of name concatenated with user. So name "ab" with user "c"
     * equals name "a" with user "bc", and a null name counts as the text "null".
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        return hashCode() == obj.hashCode();
    }

    @Override
    public int hashCode() {
        return (name+user).hashCode();
    }
}
