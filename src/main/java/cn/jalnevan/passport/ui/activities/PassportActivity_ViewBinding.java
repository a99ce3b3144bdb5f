/*
 * Wires the views of a PassportActivity's layout into that activity's fields, and clears them
 * again. The constructor looks up each view by id under the given source view and assigns it to
 * the matching field. unbind() can succeed only once; it nulls the stored activity first and then
 * every bound field.
 */
package cn.jalnevan.passport.ui.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.AppCompatEditText;

import butterknife.Unbinder;

import cn.jalnevan.passport.R;
import cn.jalnevan.passport.widget.FloatingActionButton;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import butterknife.internal.Utils;

public class PassportActivity_ViewBinding implements Unbinder {
  public PassportActivity target;

  public PassportActivity_ViewBinding(PassportActivity target, View source) {
    this.target = target;

    // Each lookup is required: a missing id or a view of another type raises an exception naming
    // the field, so construction either binds all five fields or fails.
    target.fab = Utils.findRequiredViewAsType(source, R.id.fab, "field 'fab'", FloatingActionButton.class);
    target.bottomNavigationBar = Utils.findRequiredViewAsType(source, R.id.bottom_navigation_bar, "field 'bottomNavigationBar'", BottomNavigationView.class);
    target.et_search = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'et_search'", AppCompatEditText.class);
    target.iv_icon = Utils.findRequiredViewAsType(source, R.id.iv_search, "field 'iv_icon'", ImageView.class);
    target.viewFlipper = Utils.findRequiredViewAsType(source, R.id.viewflipper, "field 'viewFlipper'", ViewFlipper.class);
  }

  @Override
  public void unbind() {
    PassportActivity target = this.target;
    // A second unbind() finds target already null and throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.fab = null;
    target.bottomNavigationBar = null;
    target.et_search = null;
    target.iv_icon = null;
    target.viewFlipper = null;
  }
}
