/*
 * Assigns the fragment's six bound view fields by looking up each id in the inflated view as the
 * required type, and sets the same fields back to null on unbind. The fragment reference is held
 * between these two calls, and it is the only state the binding keeps.
 */
package cn.jalnevan.passport.fragment.newpass;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import butterknife.Unbinder;

import cn.jalnevan.passport.R;

import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputLayout;

import butterknife.internal.Utils;

public class OAuthPassAddPassFragment_ViewBinding implements Unbinder {
  public OAuthPassAddPassFragment target;

  public OAuthPassAddPassFragment_ViewBinding(OAuthPassAddPassFragment target, View source) {
    // Kept so that unbind can reach the fragment later.
    this.target = target;

    // A missing id or a view of another type makes the lookup fail, with the quoted field name in
    // its message.
    target.et_remark = Utils.findRequiredViewAsType(source, R.id.et_remark, "field 'et_remark'", TextInputLayout.class);
    target.et_tag = Utils.findRequiredViewAsType(source, R.id.et_tag, "field 'et_tag'", TextInputLayout.class);
    target.tagGroup = Utils.findRequiredViewAsType(source, R.id.tag_group, "field 'tagGroup'", ChipGroup.class);
    target.cb_keepsame = Utils.findRequiredViewAsType(source, R.id.cb_keep_same, "field 'cb_keepsame'", CheckBox.class);
    target.aliasChooser = Utils.findRequiredViewAsType(source, R.id.cs_oauth, "field 'aliasChooser'", TextInputLayout.class);
    target.ll_url = Utils.findRequiredViewAsType(source, R.id.ll_urls, "field 'll_url'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    OAuthPassAddPassFragment target = this.target;
    // A second unbind throws, because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.et_remark = null;
    target.et_tag = null;
    target.tagGroup = null;
    target.cb_keepsame = null;
    target.aliasChooser = null;
    target.ll_url = null;
  }
}
