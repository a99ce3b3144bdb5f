/*
 * Wraps a BasePass so it can be passed as a Serializable; writing it succeeds only if the held
 * pass is serializable or null.
 */
package cn.jalnevan.passport.io;

import cn.jalnevan.passport.base.showcase.BasePass;

import java.io.Serializable;

public class PassportSerializable implements Serializable {
    public BasePass basePass;

    public PassportSerializable(BasePass basePass) {
        this.basePass = basePass;
    }

    public BasePass getPass() {
        return basePass;
    }
}
