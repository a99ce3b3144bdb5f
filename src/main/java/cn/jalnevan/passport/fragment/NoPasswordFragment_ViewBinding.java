/*
 * Binds NoPasswordFragment's summary TextView from a view tree and clears it again on unbind.
 */
package cn.jalnevan.passport.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import cn.jalnevan.passport.R;

import butterknife.internal.Utils;

public class NoPasswordFragment_ViewBinding implements Unbinder {
    public NoPasswordFragment target;

    public NoPasswordFragment_ViewBinding(NoPasswordFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if no view with this id exists or if it is not a TextView.
        target.tv_nothing_summary = Utils.findRequiredViewAsType(source, R.id.tv_nothing_summary, "field 'tv_nothing_summary'", TextView.class);
    }

    @Override
    public void unbind() {
        NoPasswordFragment target = this.target;
        // A second unbind throws because the first one already cleared target.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.tv_nothing_summary = null;
    }
}
