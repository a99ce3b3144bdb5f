/*
 * Represents an entry that signs in through another record of the password table, referenced by
 * aliasId. setAliasId reads that record's name at once and caches it for getDescription, so the
 * linked row must exist when the setter runs. onDetail opens a dialog with host, timestamp and
 * tags, plus buttons to edit, delete, copy the URL, or load the linked record and open its own
 * detail dialog. Autofill does nothing for this type.
 */
package cn.jalnevan.passport.data;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.adapter.PasswordAdapter;
import cn.jalnevan.passport.base.showcase.BaseShowcaseFactory;
import cn.jalnevan.passport.ui.activities.PassportActivity;
import cn.jalnevan.passport.utils.Utils;

import com.cunoraz.tagview.TagView;

public class OAuthShowcaseFactory extends BaseShowcaseFactory {
    /**
     * Row id in the password table of the linked record; assign it through setAliasId so the
     * cached name matches.
     */
    private int aliasId;
    /**
     * Cached name of the linked record; until setAliasId succeeds it is null, and getDescription
     * then prints the text null after the label.
     */
    private String puppetName = null;

    public int getAliasId() {
        return aliasId;
    }

    @Override
    public String getDescription() {
        // Joins the localized use_oauth label and the linked name with a colon, for example label
        // L and name Mail give "L: Mail".
        return String.format("%s: %s", PassportApp.getContext().getString(R.string.use_oauth), puppetName);
    }

    @Override
    public String getDescriptionHide() {
        return null;
    }

    @Override
    public PassportType getType() {
        return PassportType.OAUTH;
    }

    @Override
    public boolean isDescriptionTogglable() {
        // There is no hidden text for this type, which fits getDescriptionHide returning null.
        return false;
    }

    @Override
    public void onDetail(final PassportActivity activity, final View view, final PasswordAdapter data) {
        LayoutInflater factory = activity.getLayoutInflater();
        final View textEntryView = factory.inflate(
                R.layout.dialog_view_oauth, null);
        // The next two lines read the host and timestamp without null checks, so both must be set
        // or the dialog never opens.
        textEntryView.setPadding(50, 20, 50, 20);

        ((AppCompatTextView) textEntryView.findViewById(R.id.tv_url)).setText(getHost().getHost());
        ((AppCompatTextView) textEntryView.findViewById(R.id.tv_timestamp)).setText(getTimeStamp().toString());


        TagView tagGroup = (TagView) textEntryView.findViewById(R.id.view_tag);
        tagGroup.吼啊(getTags(false));

        // Close only dismisses, and edit passes this entry to PassportActivity.insert; the delete
        // button gets its real handler after show().
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setPositiveButton(R.string.close, null)
                .setTitle(getName())
                .setNegativeButton(R.string.edit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        PassportActivity.insert(OAuthShowcaseFactory.this, activity);
                    }
                })
                .setView(textEntryView)
                .setNeutralButton(R.string.delete, null).show();
        textEntryView.findViewById(R.id.tv_url).setOnClickListener(new View.OnClickListener() {
            /**
             * 复制链接
             */
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // The full URL string is copied, while the row shows only the host part.
                clipboard.setPrimaryClip(ClipData.newPlainText(null, getHost().toString()));
                Snackbar.make(view, "已复制到剪切板", Snackbar.LENGTH_LONG).show();
                Utils.log("已复制备注：" + getName());
                dialog.dismiss();
            }
        });
        ((Button) textEntryView.findViewById(R.id.btn_view_relative)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is closed first; the linked row is then read by aliasId, turned into
                // an entry through Utils.fromCursor, and that entry's own onDetail opens its
                // dialog. Any Throwable along the way ends in a toast instead of a crash.
                try {
                    dialog.dismiss();
                    SQLiteDatabase db = PassportApp.dbHelper.getReadableDatabase();
                    Cursor cursor = db.query("password", null, "_id=?", new String[]{String.valueOf(getAliasId())}, null, null, null, "1");
                    cursor.moveToFirst();
                    Utils.fromCursor(cursor).onDetail(activity, view, data);
                    cursor.close();
                } catch (Throwable t) {
                    Toast.makeText(activity, "载入时出现问题。", Toast.LENGTH_LONG).show();
                }
            }
        });
        // getButton returns the neutral button only once show() has created the dialog; replacing
        // its listener means the dialog closes only through the explicit dismiss below.
        Button nButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        nButton.setTextColor(Color.RED);
        nButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands this exact object to the adapter for removal, then closes the dialog.
                data.deleteItem(OAuthShowcaseFactory.this);
                dialog.dismiss();
            }
        });
    }

    @Override
    public void runOnAUTOFILL() {

    }

    public void setAliasId(int aliasId) {
        this.aliasId = aliasId;
        // The aliasId field is already set before this query, so it stays set if the lookup
        // throws. With no matching row, moveToFirst leaves the cursor before the first row and
        // getString throws, so callers must pass an existing id.
        SQLiteDatabase db = PassportApp.dbHelper.getReadableDatabase();
        Cursor cursor = db.query("password", new String[]{"_id", "name"}, "_id=?", new String[]{String.valueOf(aliasId)}, null, null, null, "1");
        cursor.moveToFirst();
        puppetName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        cursor.close();
    }
}
