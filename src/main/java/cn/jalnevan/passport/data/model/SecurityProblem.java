/*
 * Enumerates categories of security problem. Each constant overrides toString to look up its
 * display text in the app's string resources through PassportApp.getInstance(), so printing a
 * constant needs the app instance.
 */
package cn.jalnevan.passport.data.model;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;

/**
 * Only toString is localized; name() and valueOf still use the constant identifiers, so persist or
 * parse those, not the displayed text.
 */
public enum SecurityProblem {
    WEEK_PASSWORD(){
        @Override
        public String toString() {
            return PassportApp.getInstance().getString(R.string.problem_week_password);
        }
    },
    DUPLICATED_PASSWORD(){
        @Override
        public String toString() {
            return PassportApp.getInstance().getString(R.string.problem_duplicated_password);
        }
    },
    OBSOLETE_INFORMATION() {
        @Override
        public String toString() {
            return PassportApp.getInstance().getString(R.string.problem_obsolete_information);
        }
    },
    NO_PROBLEM() {
        @Override
        public String toString() {
            return PassportApp.getInstance().getString(R.string.problem_no_problem);
        }
    };
}
