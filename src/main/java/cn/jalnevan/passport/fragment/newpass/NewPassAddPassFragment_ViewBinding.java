/*
 * Binds the add-password fragment's text inputs, tag group, URL container and HOTP view to views
 * found by id, and clears them on unbind. The constructor resolves each id under the given root.
 * unbind rejects a second call, then nulls the same eight fields.
 */
package cn.jalnevan.passport.fragment.newpass;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;

import cn.jalnevan.passport.R;
import cn.jalnevan.passport.widget.HotpView;

import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputLayout;

import butterknife.internal.Utils;

public class NewPassAddPassFragment_ViewBinding implements Unbinder {
    public NewPassAddPassFragment target;

    /**
     * Every id must exist under source with a matching class, or findRequiredViewAsType throws
     * naming the quoted field.
     */
    public NewPassAddPassFragment_ViewBinding(NewPassAddPassFragment target, View source) {
        this.target = target;

        // Field names differ from ids here: tagGroup is the tag_group ChipGroup.
        target.tagGroup = Utils.findRequiredViewAsType(source, R.id.tag_group, "field 'tagGroup'", ChipGroup.class);
        target.et_tag = Utils.findRequiredViewAsType(source, R.id.et_tag, "field 'et_tag'", TextInputLayout.class);
        target.et_user = Utils.findRequiredViewAsType(source, R.id.et_user, "field 'et_user'", TextInputLayout.class);
        // ll_url is filled from the plural id ll_urls.
        target.ll_url = Utils.findRequiredViewAsType(source, R.id.ll_urls, "field 'll_url'", LinearLayout.class);
        target.et_pw = Utils.findRequiredViewAsType(source, R.id.et_pw, "field 'et_pw'", TextInputLayout.class);
        target.et_remark = Utils.findRequiredViewAsType(source, R.id.et_remark, "field 'et_remark'", TextInputLayout.class);
        target.et_hotp = Utils.findRequiredViewAsType(source, R.id.et_hotp, "field 'et_hotp'", TextInputLayout.class);
        target.hotpView = Utils.findRequiredViewAsType(source, R.id.hotp_view, "field 'hotpView'", HotpView.class);
    }

    @Override
    public void unbind() {
        NewPassAddPassFragment target = this.target;
        // target doubles as the bound flag: null means unbind already ran.
        if(target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.tagGroup = null;
        target.et_tag = null;
        target.et_user = null;
        target.ll_url = null;
        target.et_pw = null;
        target.et_remark = null;
        target.et_hotp = null;
        target.hotpView = null;
    }
}
