/*
 * Checked exception holding a message and an optional cause; the two constructors that take an
 * extra argument delegate to the two that call Exception directly.
 */
package com.google.android.gms.dynamite;

import QQOOOOOOOOO.lIIlIlIlii.lIllIlII.lIllIlII.QQOOOOOOOOO.lIllIlII_2;

public class DynamiteModule$LoadingException extends Exception {
    public DynamiteModule$LoadingException(String str) {
        super(str);
    }

    // The extra argument is ignored.
    public DynamiteModule$LoadingException(String str, lIllIlII_2 marker) {
        this(str);
    }

    /**
     * Keeping the cause lets getCause and printed stack traces show the underlying failure.
     */
    public DynamiteModule$LoadingException(String str, Throwable th) {
        super(str, th);
    }

    // The extra argument is ignored.
    public DynamiteModule$LoadingException(String str, Throwable th, lIllIlII_2 marker) {
        this(str, th);
    }
}
