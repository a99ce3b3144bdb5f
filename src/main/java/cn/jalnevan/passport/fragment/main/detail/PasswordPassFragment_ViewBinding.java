/*
 * Binds the password detail fragment's fields to views found by id in an inflated layout, and
 * clears them again. The constructor looks up each view under the given root and casts it to the
 * field's type, and unbind drops the fragment reference and then every field it set. The target
 * field is shared by both methods: it is non-null from construction until the first unbind, so
 * unbind succeeds only once per binding.
 */
package cn.jalnevan.passport.fragment.main.detail;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.jalnevan.passport.R;
import cn.jalnevan.passport.widget.FavoriteView;

import com.google.android.material.chip.ChipGroup;
import com.rengwuxian.materialedittext.MaterialEditText;

public class PasswordPassFragment_ViewBinding implements Unbinder {
    /**
     * Fragment whose fields are written; unbind nulls it and uses that null to detect a repeated
     * call.
     */
    public PasswordPassFragment target;

    /**
     * source must be the root view holding all nineteen ids below, each of the field's class.
     * Otherwise findRequiredViewAsType throws, and its message reports the quoted field name. The
     * fields are assigned directly from this class, so they cannot be private in the fragment.
     */
    public PasswordPassFragment_ViewBinding(PasswordPassFragment target, View source) {
        this.target = target;

        target.tv_pass_title = Utils.findRequiredViewAsType(source, R.id.tv_pass_title, "field 'tv_pass_title'", TextView.class);
        target.tv_pass_subtitle = Utils.findRequiredViewAsType(source, R.id.tv_pass_subtitle, "field 'tv_pass_subtitle'", TextView.class);
        target.tv_pass_mod_date = Utils.findRequiredViewAsType(source, R.id.tv_pass_mod_date, "field 'tv_pass_mod_date'", TextView.class);
        target.tv_pass_create_date = Utils.findRequiredViewAsType(source, R.id.tv_pass_create_date, "field 'tv_pass_create_date'", TextView.class);
        target.tv_pass_view_count = Utils.findRequiredViewAsType(source, R.id.tv_pass_view_count, "field 'tv_pass_view_count'", TextView.class);
        target.ll_pass_create_date = Utils.findRequiredViewAsType(source, R.id.ll_pass_create_date, "field 'll_pass_create_date'", LinearLayout.class);
        target.tv_created_version = Utils.findRequiredViewAsType(source, R.id.tv_created_version, "field 'tv_created_version'", TextView.class);
        target.ll_pass_mod_date = Utils.findRequiredViewAsType(source, R.id.ll_pass_mod_date, "field 'll_pass_mod_date'", LinearLayout.class);
        target.tv_remark = Utils.findRequiredViewAsType(source, R.id.tv_remark, "field 'tv_remark'", TextView.class);
        target.et_pass_passwd = Utils.findRequiredViewAsType(source, R.id.et_pass_passwd, "field 'et_pass_passwd'", MaterialEditText.class);
        target.et_pass_user = Utils.findRequiredViewAsType(source, R.id.et_pass_user, "field 'et_pass_user'", MaterialEditText.class);
        // Field names differ from ids here: favoriteView is the view with id btn_frequent, and
        // btn_copy_link below is btn_pass_copy_link.
        target.favoriteView = Utils.findRequiredViewAsType(source, R.id.btn_frequent, "field 'favoriteView'", FavoriteView.class);
        target.iv_pass_icon = Utils.findRequiredViewAsType(source, R.id.iv_pass_icon, "field 'iv_pass_icon'", ImageView.class);
        target.ll_pass_header = Utils.findRequiredViewAsType(source, R.id.ll_pass_header, "field 'll_pass_header'", RelativeLayout.class);
        target.chip_pass = Utils.findRequiredViewAsType(source, R.id.chip_pass, "field 'chip_pass'", ChipGroup.class);
        target.btn_copy_link = Utils.findRequiredViewAsType(source, R.id.btn_pass_copy_link, "field 'btn_copy_link'", Button.class);
        target.ll_prompt = Utils.findRequiredViewAsType(source, R.id.ll_prompt, "field 'll_prompt'", LinearLayout.class);
        target.prompt_title = Utils.findRequiredViewAsType(source, R.id.prompt_title, "field 'prompt_title'", TextView.class);
        target.prompt_summary = Utils.findRequiredViewAsType(source, R.id.prompt_summary, "field 'prompt_summary'", TextView.class);
    }

    @Override
    public void unbind() {
        PasswordPassFragment target = this.target;
        // A second unbind finds target already null and fails instead of doing nothing.
        if(target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Cleared before the fields so this binding no longer holds the fragment.
        this.target = null;

        // Each field is nulled so the fragment keeps no view references after unbinding, and code
        // reading them later sees null.
        target.tv_pass_title = null;
        target.tv_pass_subtitle = null;
        target.tv_pass_mod_date = null;
        target.tv_pass_create_date = null;
        target.tv_pass_view_count = null;
        target.ll_pass_create_date = null;
        target.tv_created_version = null;
        target.ll_pass_mod_date = null;
        target.tv_remark = null;
        target.et_pass_passwd = null;
        target.et_pass_user = null;
        target.favoriteView = null;
        target.iv_pass_icon = null;
        target.ll_pass_header = null;
        target.chip_pass = null;
        target.btn_copy_link = null;
        target.ll_prompt = null;
        target.prompt_title = null;
        target.prompt_summary = null;
    }
}
