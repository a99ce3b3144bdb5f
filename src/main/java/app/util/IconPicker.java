/*
 * Lets the user choose an icon from installed icon packs that respond to the theme intent action.
 * setPickIconClickListener opens a PickerDialog listing each pack's icon and label. Tapping a pack
 * dismisses the dialog and starts that pack's custom icon picker through the fragment, with
 * request code 86. loadIconFromIntent reads the resulting bitmap from an "icon" extra, or else
 * decodes it from the Intent's data URI.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jalnevan.passport.R;
import cn.jalnevan.passport.ui.activities.PassportActivity;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

import app.page.detail.BaseFragment;

public class IconPicker {
    public static class PickerDialog {
        public Activity activity;

        public PickerDialog(Activity activity) {
            this.activity = activity;
        }

        /**
         * 显示选图标器Dialog
         *
         * @param fragment 当前Fragment实例
         */
        public void showDialog(BaseFragment fragment) {
            final Dialog dialog = new Dialog(activity);
            final LinearLayout dialogView = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.dialog_pick_icon, null);

            List<ResolveInfo> themes = queryThemeActivities(activity.getPackageManager());
            for (ResolveInfo info : themes) {
                View itemView = LayoutInflater.from(activity).inflate(R.layout
                        .layout_app_selector, dialogView, false);
                ((ImageView) itemView.findViewById(R.id.iv_app_icon)).setImageDrawable(
                        info.loadIcon(activity.getPackageManager()));
                ((TextView) itemView.findViewById(R.id.cardTextView)).setText(info.loadLabel
                        (activity.getPackageManager()));
                // The ResolveInfo is stored as the row's tag so the click listener can read back
                // which pack was tapped.
                itemView.findViewById(R.id.ll_app_selector).setTag(info);
                itemView.findViewById(R.id.ll_app_selector).setOnClickListener((v) -> {
                    dialog.dismiss();
                    launchIconPicker(fragment, (ResolveInfo) v.getTag());
                });
                dialogView.addView(itemView);
            }
            // With no packs the dialog is still shown, with its title changed to say that none
            // were found.
            if (themes.size() == 0) {
                ((TextView) dialogView.findViewById(R.id.tv_picker_title)).setText("找不到图标包");
            }

            dialog.setContentView(dialogView);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            dialog.show();
        }

        public final void launchIconPicker(BaseFragment fragment, ResolveInfo info) {
            ActivityInfo activityInfo = info.activityInfo;
            ComponentName component = new ComponentName(activityInfo.applicationInfo
                    .packageName, activityInfo.name);
            Intent intent = new Intent("com.novalauncher.THEME");
            intent.addCategory("com.novalauncher.category.CUSTOM_ICON_PICKER");
            intent.setComponent(component);
            PassportActivity.returningFromChild = false;
            // The fragment's onActivityResult receives 86 as the request code for this picker.
            fragment.startActivityForResult(intent,
                    86);
        }
    }

    public static List<ResolveInfo> queryThemeActivities(PackageManager pm) {
        final Intent intent = new Intent("com.novalauncher.THEME");
        // Returns an empty list when no installed activity handles the action.
        return pm.queryIntentActivities(intent, PackageManager.GET_META_DATA);
    }

    public static Bitmap loadIconFromIntent(Context context, Intent data) {
        // The bitmap extra takes priority; only without it is the data URI opened. The result is
        // null when that URI cannot be opened, and when BitmapFactory cannot decode the stream.
        final Bitmap icon = data.getParcelableExtra("icon");
        if (icon == null) {
            try {
                final InputStream in = context.getContentResolver().openInputStream
                        (data.getData());
                return BitmapFactory.decodeStream(in);
            } catch (FileNotFoundException e) {
                return null;
            }
        }
        return icon;
    }

    public static void setPickIconClickListener(View btn, BaseFragment fragment) {
        btn.setOnClickListener((view) ->
                new PickerDialog((Activity) btn.getContext()).showDialog(fragment)
        );
    }
}
