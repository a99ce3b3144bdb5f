/*
 * Status bar content that shows a PeldefenBroadcast's icon, title, summary, optional announcement
 * and tint. setAll applies all five. setColor and clearOverlay run an Ssssssssss_2 on the parent's
 * "OverlayColor" from overlayColor to the new value, so the parent must be a BlurView. Title and
 * icon views are looked up once and cached.
 */
package cn.jalnevan.passport.widget;

import QQOOOOOOOOO.Sssssssss.lIllIlII.Ssssssssss_2;
import QQOOOOOOOOO.Sssssssss.lIllIlII.lIIlIIIIl_2;
import com.mcxiaoke.next.utils.StringUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jalnevan.passport.R;
import cn.jalnevan.passport.data.model.PeldefenBroadcast;

import eightbitlab.com.blurview.BlurView;

import app.util.ViewGroupHelper;

public class StatusBarLayout extends LinearLayout {
    public TextView titleView;
    public ImageView icon;
    /**
     * Last overlay colour handed to the parent. Each overlay call starts from this value.
     */
    public int overlayColor = 0;

    public StatusBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clearOverlay() {
        clearAnimation();
        // Goes toward the fixed #aaffffff. overlayColor is then reset to 0, so the next setColor
        // starts from 0.
        Ssssssssss_2 anim = Ssssssssss_2.Uuuuuuu(((BlurView) getParent()), "OverlayColor", overlayColor, Color.parseColor("#aaffffff"));
        anim.Lllllllll(new lIIlIIIIl_2());
        anim.Xxxxxxxxxxx(100);
        anim.Uuuuuuuuuuuu();
        overlayColor = 0;
    }

    public void setAll(PeldefenBroadcast broadcast) {
        setImage(broadcast.getIcon().getBitmap());
        setText(broadcast.getTitle());
        setSummery(broadcast.getSummery());
        setColor(broadcast.getColor());
        setAnnounce(broadcast.getAnnounceMessage());
    }

    public void setAnnounce(String message) {
        // Transition is started on the announce row's parent, so the show or hide below is
        // animated.
        ViewGroupHelper.beginDelayedTransition((ViewGroup) findViewById(R.id.ll_peldefen_announce).getParent());
        if (StringUtils.isNotEmpty(message)) {
            ((TextView) findViewById(R.id.tv_peldefen_announce)).setText(message);
            findViewById(R.id.ll_peldefen_announce).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_peldefen_announce).setVisibility(View.GONE);
        }
    }

    public void setColor(int color) {
        // The primary colour means no tint, so the overlay is cleared instead.
        if (color == getContext().getColor(R.color.color_primary)) {
            clearOverlay();
            return;
        }
        // Keeps the RGB and forces alpha 200, for example 0xFF2196F3 becomes 0xC82196F3.
        int i = Color.argb(200, Color.red(color), Color.green(color), Color.blue(color));
        clearAnimation();
        Ssssssssss_2 anim = Ssssssssss_2.Uuuuuuu(((BlurView) getParent()), "OverlayColor", overlayColor, i);
        anim.Lllllllll(new lIIlIIIIl_2());
        anim.Xxxxxxxxxxx(100);
        anim.Uuuuuuuuuuuu();
        overlayColor = i;
    }

    public void setImage(Bitmap bmp) {
        // Looked up on first use and cached for later calls.
        if (icon == null) icon = findViewById(R.id.iv_sync_status);
        icon.setImageBitmap(bmp);
    }

    public void setImage(Drawable drawable) {
        if (icon == null) icon = findViewById(R.id.iv_sync_status);
        icon.setImageDrawable(drawable);
    }

    public void setSummery(CharSequence str) {
        ((TextView) findViewById(R.id.tv_sync_status_summery)).setText(str);
    }

    public void setText(CharSequence str) {
        if (titleView == null) titleView = findViewById(R.id.tv_sync_status);
        titleView.setText(str);
    }
}
