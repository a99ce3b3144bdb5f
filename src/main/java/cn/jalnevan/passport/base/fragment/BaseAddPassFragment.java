/*
 * Abstract base for fragments that add a password, holding two intent-extra keys and a submit hook
 * that may throw.
 */
package cn.jalnevan.passport.base.fragment;

import android.support.v4.app.Fragment;

public abstract class BaseAddPassFragment extends Fragment {
    public static final String EXTRA_URL = "extra_url";
    public static final String EXTRA_TAG = "extra_tag";

    public abstract void onSubmit() throws Exception;
}
