/*
 * Binds the progress bar, close button and the two upgrade text views of an UpgradeActivity, and
 * releases them in unbind(). Every lookup is required, so a missing or mistyped view aborts
 * binding with an exception. unbind() works once; a repeat call throws.
 */
package cn.jalnevan.passport.ui.activities;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;

import cn.jalnevan.passport.R;

import butterknife.internal.Utils;

public class UpgradeActivity_ViewBinding implements Unbinder {
  public UpgradeActivity target;

  public UpgradeActivity_ViewBinding(UpgradeActivity target, View source) {
    this.target = target;

    target.pb = Utils.findRequiredViewAsType(source, R.id.pb_upgrading, "field 'pb'", ProgressBar.class);
    target.btn = Utils.findRequiredViewAsType(source, R.id.btn_close, "field 'btn'", Button.class);
    // The two required lookups never yield null, so the filtered list always holds the title at
    // index 0 and the body text at index 1.
    target.tvs = Utils.listFilteringNull(new TextView[] {
        Utils.findRequiredViewAsType(source, R.id.tv_upgrading_title, "field 'tvs'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.tv_upgrading_text, "field 'tvs'", TextView.class)});
  }

  @Override
  public void unbind() {
    UpgradeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pb = null;
    target.btn = null;
    target.tvs = null;
  }
}
