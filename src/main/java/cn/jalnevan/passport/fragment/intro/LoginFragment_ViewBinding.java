/*
 * Binds five widgets of a LoginFragment's layout to the fragment's fields in the constructor, and
 * sets them back to null in unbind. The constructor must get a source view that holds all five ids
 * with the expected types. Unbind works once and then marks the binding as spent by clearing
 * target.
 */
package cn.jalnevan.passport.fragment.intro;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.jalnevan.passport.R;

import com.google.android.material.textfield.TextInputLayout;

public class LoginFragment_ViewBinding implements Unbinder {
    /**
     * Kept only so unbind can reach the fragment's fields. It is null after unbind.
     */
    public LoginFragment target;

    public LoginFragment_ViewBinding(LoginFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the view is missing or has another type.
        target.pw0 = Utils.findRequiredViewAsType(source, R.id.pw0, "field 'pw0'", TextInputLayout.class);
        target.pw1 = Utils.findRequiredViewAsType(source, R.id.pw1, "field 'pw1'", TextInputLayout.class);
        target.pwSet = Utils.findRequiredViewAsType(source, R.id.pwSet, "field 'pwSet'", AppCompatButton.class);
        target.btn_peldefen = Utils.findRequiredViewAsType(source, R.id.btn_peldefen, "field 'btn_peldefen'", Button.class);
        target.tv_tip = Utils.findRequiredViewAsType(source, R.id.tv_tip, "field 'tv_tip'", TextView.class);
    }

    @Override
    public void unbind() {
        LoginFragment target = this.target;
        // A second unbind fails here because target was cleared the first time.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the fields are nulled, so a repeated call stops at the check above
        // instead of touching the fragment again.
        this.target = null;

        target.pw0 = null;
        target.pw1 = null;
        target.pwSet = null;
        target.btn_peldefen = null;
        target.tv_tip = null;
    }
}
