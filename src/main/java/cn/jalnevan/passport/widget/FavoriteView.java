/*
 * An image button that keeps a checked flag and shows a filled or outlined favorite icon to match
 * it; toggle flips the flag through setChecked, so the icon follows the change.
 */
package cn.jalnevan.passport.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

import cn.jalnevan.passport.R;

public final class FavoriteView extends ImageButton implements Checkable {

    public final Context ctx;

    public boolean checked;

    public FavoriteView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        this.ctx = ctx;
    }

    public final Context getCtx() {
        return this.ctx;
    }

    public boolean isChecked() {
        return this.checked;
    }

    /**
     * The flag and the drawable change together here; writing checked directly leaves the icon as
     * it was.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        this.setImageResource(checked ? R.drawable.ic_favorite_amber_300_48dp : R.drawable.ic_favorite_border_amber_300_48dp);
    }

    public void toggle() {
        this.setChecked(!this.isChecked());
    }
}
