/*
 * Binds HotpView's progress wheel and copy button after the base binding has run. unbind nulls
 * them again before the base unbind runs.
 */
package cn.jalnevan.passport.widget;

import android.view.View;
import android.widget.ImageButton;

import butterknife.internal.Utils;

import cn.jalnevan.passport.R;

import com.pnikosis.materialishprogress.ProgressWheel;

public class HotpView_ViewBinding extends AbsNumberView_ViewBinding {
    public HotpView target;

    public HotpView_ViewBinding(HotpView target, View source) {
        super(target, source);

        this.target = target;

        target.pv = Utils.findRequiredViewAsType(source, R.id.progress_view, "field 'pv'", ProgressWheel.class);
        target.btn_copy = Utils.findRequiredViewAsType(source, R.id.btn_copy_hotp, "field 'btn_copy'", ImageButton.class);
    }

    @Override
    public void unbind() {
        HotpView target = this.target;
        // A second unbind fails here, because target was cleared by the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.pv = null;
        target.btn_copy = null;

        super.unbind();
    }
}
