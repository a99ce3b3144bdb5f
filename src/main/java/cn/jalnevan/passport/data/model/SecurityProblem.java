package cn.jalnevan.passport.data.model;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;

/**
 * toString returns a localized string resource and needs the app instance. Use name() for anything
 * persisted or compared.
 */
public enum SecurityProblem {
    WEEK_PASSWORD(){
        @Override
        public String toString() {
            String toString = PassportApp.getInstance().getString(R.string.problem_week_password);
            return toString;
        }
    },
    DUPLICATED_PASSWORD(){
        @Override
        public String toString() {
            String toString = PassportApp.getInstance().getString(R.string.problem_duplicated_password);
            return toString;
        }
    },
    OBSOLETE_INFORMATION() {
        @Override
        public String toString() {
            String toString = PassportApp.getInstance().getString(R.string.problem_obsolete_information);
            return toString;
        }
    },
    NO_PROBLEM() {
        @Override
        public String toString() {
            String toString = PassportApp.getInstance().getString(R.string.problem_no_problem);
            return toString;
        }
    };
}
