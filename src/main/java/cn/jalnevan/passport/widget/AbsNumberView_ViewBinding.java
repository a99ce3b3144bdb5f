/*
 * Assigns and clears the two TextView fields of an AbsNumberView by looking them up by id in a
 * source view. The ids differ from the field names: tv_detail_otp goes to tv and tv_next_otp to
 * tv_secondary. unbind nulls both and throws if called again.
 */
package cn.jalnevan.passport.widget;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import cn.jalnevan.passport.R;

import butterknife.internal.Utils;

public class AbsNumberView_ViewBinding implements Unbinder {
    public AbsNumberView target;

    public AbsNumberView_ViewBinding(AbsNumberView target, View source) {
        this.target = target;

        target.tv = Utils.findRequiredViewAsType(source, R.id.tv_detail_otp, "field 'tv'", TextView.class);
        target.tv_secondary = Utils.findRequiredViewAsType(source, R.id.tv_next_otp, "field 'tv_secondary'", TextView.class);
    }

    @Override
    public void unbind() {
        AbsNumberView target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tv = null;
        target.tv_secondary = null;
    }
}
