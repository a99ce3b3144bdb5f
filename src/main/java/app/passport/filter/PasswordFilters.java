/*
 * Accepts a password record when a static check on its name returns false or its alias is zero or
 * above, and rejects it otherwise.
 */
package app.passport.filter;

import cn.jalnevan.passport.db.room.structures.Passwords;

public final class PasswordFilters {
    public static final Companion instance = new Companion();

    public static final class Companion {
        public Companion() {
        }

        public final boolean accept(Passwords item) {
            return !QQOOOOOOOOO.Ssssss.lIllIlII.lIllIlII.QQOOOOOOOO_2.lIllIlII(item.name) || item.alias >= 0;
        }
    }

}
