/*
 * Fills and clears the @BindView fields of a PasswordGenerateDialog. The constructor looks up each
 * view by id in the given source view and assigns it to the matching field of target; unbind sets
 * every one of those fields back to null. ButterKnife.bind in the dialog's onStart creates this
 * binding and returns it as the Unbinder that onDestroyView calls.
 */
package cn.jalnevan.passport.ui.dialogs;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import butterknife.Unbinder;

import cn.jalnevan.passport.R;
import cn.jalnevan.passport.widget.EvaporateTextView;

import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.TextInputLayout;

import butterknife.internal.Utils;

public class PasswordGenerateDialog_ViewBinding implements Unbinder {
    public PasswordGenerateDialog target;

    /**
     * findRequiredViewAsType throws IllegalStateException when an id is absent or its view has a
     * different type; the "field '…'" text names the field in that message.
     */
    public PasswordGenerateDialog_ViewBinding(PasswordGenerateDialog target, View source) {
        this.target = target;

        target.cb_captive = Utils.findRequiredViewAsType(source, R.id.cb_captive, "field 'cb_captive'", CheckBox.class);
        target.cb_number = Utils.findRequiredViewAsType(source, R.id.cb_number, "field 'cb_number'", CheckBox.class);
        target.cb_symbol = Utils.findRequiredViewAsType(source, R.id.cb_symbol, "field 'cb_symbol'", CheckBox.class);
        target.btn_refresh = Utils.findRequiredViewAsType(source, R.id.btn_refresh, "field 'btn_refresh'", ImageButton.class);
        target.tv_generated = Utils.findRequiredViewAsType(source, R.id.tv_generated, "field 'tv_generated'", EvaporateTextView.class);
        target.pb_password_safe = Utils.findRequiredViewAsType(source, R.id.pb_password_safe, "field 'pb_password_safe'", ProgressBar.class);
        target.sb_seekbar = Utils.findRequiredViewAsType(source, R.id.sb_seekbar, "field 'sb_seekbar'", Slider.class);
        target.et_custom = Utils.findRequiredViewAsType(source, R.id.et_custom, "field 'et_custom'", TextInputLayout.class);
    }

    @Override
    public void unbind() {
        PasswordGenerateDialog target = this.target;
        // target is nulled before the fields are cleared, so a second unbind fails at once instead
        // of running again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.cb_captive = null;
        target.cb_number = null;
        target.cb_symbol = null;
        target.btn_refresh = null;
        target.tv_generated = null;
        target.pb_password_safe = null;
        target.sb_seekbar = null;
        target.et_custom = null;
    }
}
