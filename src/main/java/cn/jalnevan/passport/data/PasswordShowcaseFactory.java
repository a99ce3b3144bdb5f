/*
 * Represents a stored password entry. The password arrives encrypted through setEncrptedPassword
 * and is decrypted lazily by getDecrptedPassword, which records failures through addError instead
 * of throwing. The list shows the user name and host as the description and the decrypted password
 * as the hideable text. onDetail fills a detail dialog with remark, favorite state, hotp, host,
 * timestamp, user name, password and tags, and wires buttons that copy values, toggle the favorite
 * row, edit or delete the entry. Copies that include the password also start DestroyService.
 */
package cn.jalnevan.passport.data;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.adapter.PasswordAdapter;
import cn.jalnevan.passport.b.Crypto;
import cn.jalnevan.passport.base.showcase.BaseShowcaseFactory;
import cn.jalnevan.passport.services.DestroyService;
import cn.jalnevan.passport.ui.activities.PassportActivity;
import cn.jalnevan.passport.utils.Utils;
import cn.jalnevan.passport.widget.FavoriteView;
import cn.jalnevan.passport.widget.HotpView;

import com.cunoraz.tagview.TagView;
import com.mcxiaoke.next.utils.StringUtils;
import com.rengwuxian.materialedittext.MaterialEditText;

public class PasswordShowcaseFactory extends BaseShowcaseFactory {
    /**
     * Ciphertext as stored, and the only input to decryption.
     */
    private String encrptedPassword;
    /**
     * Plain password cached after the first successful decryption; it is null after a failed
     * attempt.
     */
    private String decrptedPassword;

    public String getDecrptedPassword() {
        // A non-empty cached value is returned as is. Otherwise decryption is tried again,
        // on every call.
        if (StringUtils.isNotEmpty(decrptedPassword)) {
            return decrptedPassword;
        }
        // An exception from decrypt is stored rather than thrown, so callers get null and can
        // check ifError; each failed call adds one more error to the list.
        try {
            decrptedPassword = Crypto.cipher.decrypt(encrptedPassword);
        } catch (Exception e) {
            addError(e);
            decrptedPassword = null;
        }
        return decrptedPassword;
    }

    @Override
    public String getDescription() {
        // Appends " • host" only when the URL is non-null, its host is not empty and is
        // not the text "null". For example, user "admin" with host "example.com" gives "admin •
        // example.com".
        return String.format("%s%s", getUserName(), getHost() != null && !StringUtils.isEmpty(getHost().getHost()) && !getHost().getHost().equals("null") ? " • " + getHost().getHost() : "");
    }

    @Override
    public String getDescriptionHide() {
        // Falls back to a fixed message when decryption fails or yields an empty string, because
        // isEmpty covers both null and "".
        return StringUtils.isEmpty(getDecrptedPassword()) ? "无法解密此项" : getDecrptedPassword();
    }

    public String getEncrptedPassword() {
        return encrptedPassword;
    }

    @Override
    public PassportType getType() {
        return PassportType.PASSWORD;
    }

    @Override
    public boolean isDescriptionTogglable() {
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onDetail(final PassportActivity activity, final View anchorView, final PasswordAdapter data) {
        LayoutInflater factory = activity.getLayoutInflater();
        final View textEntryView = factory.inflate(
                R.layout.dialog_view_details, null);
        textEntryView.setPadding(50, 20, 50, 20);

        AppCompatTextView remark = (AppCompatTextView) textEntryView.findViewById(R.id.tv_remark);
        remark.setText(StringUtils.isEmpty(getRemark()) ? "没有描述" : getRemark());

        final FavoriteView favorite = (FavoriteView) textEntryView.findViewById(R.id.btn_frequent);
        // The star's starting state comes from Utils.isFavorite with the table name password and
        // this entry's id.
        favorite.setChecked(Utils.isFavorite(PassportApp.dbHelper, "password", getId()));
        favorite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The current checked state decides the action before it flips. Checked means a
                // favorites row exists, and it is deleted by the id Utils.getFavoriteId finds.
                // Unchecked means a new row is inserted with type password and this id as link_id.
                // toggle runs after the database call, so a throwing write leaves the star
                // unchanged.
                if (favorite.isChecked()) {
                    PassportApp.dbHelper.deleteById(Utils.getFavoriteId(PassportApp.dbHelper, "password", getId()), "favorites");
                } else {
                    ContentValues v = new ContentValues();
                    v.put("type", "password");
                    v.put("link_id", getId());
                    PassportApp.dbHelper.insert(v, "favorites");
                }
                favorite.toggle();
            }
        });

        HotpView hotp = (HotpView) textEntryView.findViewById(R.id.detail_hotp);
        // The hotp view is hidden when the decrypted value is empty. Otherwise the value is
        // decrypted a second time for setHotp.
        if (StringUtils.isEmpty(getDecryptedHotp()))
            hotp.setVisibility(View.GONE);
        else
            hotp.setHotp(getDecryptedHotp());

        // The URL row is hidden when there is no URL or its host part is empty; the tv_url click
        // listener below is still attached to the hidden view.
        if (getHost() == null || StringUtils.isEmpty(getHost().getHost()))
            textEntryView.findViewById(R.id.ll_url).setVisibility(View.GONE);
        else
            ((AppCompatTextView) textEntryView.findViewById(R.id.tv_url)).setText(getHost().getHost());
        ((AppCompatTextView) textEntryView.findViewById(R.id.tv_timestamp)).setText(getTimeStamp().toString());
        ((MaterialEditText) textEntryView.findViewById(R.id.tv_user)).setText(getUserName());
        final MaterialEditText text = (MaterialEditText) textEntryView
                .findViewById(R.id.tv_pw);
        // This is usually where the dialog first triggers decryption; a failed decrypt yields
        // null, which leaves the field empty.
        text.setText(getDecrptedPassword());
        // Any touch switches the field to a visible password input type. Returning false lets the
        // touch go on to the field's normal handling, such as focus and cursor placement.
        text.setOnTouchListener(new View.OnTouchListener() {

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                text.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                return false;
            }
        });
        TagView tagGroup = (TagView) textEntryView.findViewById(R.id.view_tag);
        tagGroup.吼啊(getTags(false));

        // Close only dismisses, and edit passes this entry to PassportActivity.insert; the delete
        // button gets its real handler after show().
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setPositiveButton(R.string.close, null)
                .setTitle(getName())
                .setNegativeButton(R.string.edit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        PassportActivity.insert(PasswordShowcaseFactory.this, activity);
                    }
                })
                .setView(textEntryView)
                .setNeutralButton(R.string.delete, null).show();
        textEntryView.findViewById(R.id.btn_copy_pw).setOnClickListener(new View.OnClickListener() {
            /**
             * 复制密码
             */
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(null, getDecrptedPassword()));
                Snackbar.make(anchorView, R.string.copied, Snackbar.LENGTH_LONG)
                        .show();
                // DestroyService is started only by the copies that include the password, this one
                // and copy-all; the URL and user name copies do not start it.
                activity.startService(new Intent(activity,
                        DestroyService.class));
                Utils.log("已复制密码：" + getName());
                dialog.dismiss();
            }
        });
        textEntryView.findViewById(R.id.tv_url).setOnClickListener(new View.OnClickListener() {
            /**
             * 复制链接
             */
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // The full URL string is copied, while the row shows only the host part.
                clipboard.setPrimaryClip(ClipData.newPlainText(null, getHost().toString()));
                Snackbar.make(anchorView, "已复制到剪切板", Snackbar.LENGTH_LONG).show();
                Utils.log("已复制备注：" + getName());
                dialog.dismiss();
            }
        });
        textEntryView.findViewById(R.id.btn_copy_user).setOnClickListener(new View.OnClickListener() {
            /**
             * 复制用户名
             */
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(null, getUserName()));
                Snackbar.make(anchorView, "已复制到剪切板", Snackbar.LENGTH_LONG).show();
                Utils.log("已复制用户名：" + getUserName());
                dialog.dismiss();
            }
        });
        textEntryView.findViewById(R.id.btn_copy_all).setOnClickListener(new View.OnClickListener() {
            /**
             * 复制用户名和密码
             */
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // Builds one clip with labeled user name and password, for example user bob and
                // password x1 give "账号：bob 密码：x1".
                clipboard.setPrimaryClip(ClipData.newPlainText(null, "账号：" + getUserName() + " 密码：" + getDecrptedPassword()));
                Snackbar.make(anchorView, "已复制到剪切板", Snackbar.LENGTH_LONG).show();
                activity.startService(new Intent(activity,
                        DestroyService.class));
                Utils.log("已复制用户名和密码：" + getName());
                dialog.dismiss();
            }
        });
        // getButton returns the neutral button only once show() has created the dialog, so the
        // delete handler is attached here and not in the builder; replacing the listener means the
        // dialog closes only through the explicit dismiss.
        Button nButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        nButton.setTextColor(Color.RED);
        nButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands this exact object to the adapter for removal, then closes the dialog.
                data.deleteItem(PasswordShowcaseFactory.this);
                dialog.dismiss();
            }
        });
    }

    @Override
    public void runOnAUTOFILL() {

    }

    /**
     * Stores the ciphertext only; decryption waits until getDecrptedPassword is called, and a
     * plain value already cached there is returned as it is.
     */
    public void setEncrptedPassword(String password) {
        this.encrptedPassword = password;
    }
}
