/*
 * A Passwords row passes the filter when its name is non-empty or its alias is zero or more.
 */
package app.util;

import com.mcxiaoke.next.utils.StringUtils;

import cn.jalnevan.passport.db.room.structures.Passwords;

public final class PasswordFilter {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public Companion() {
        }

        public final boolean matchesFilter(Passwords item) {
            return !StringUtils.isEmpty(item.name) || item.alias >= 0;
        }
    }
}
