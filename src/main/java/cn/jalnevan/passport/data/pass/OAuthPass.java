/*
 * Models a pass entry that points at another row of the password table through aliasId and shows
 * that row's name, held in puppetName. bindView fills a list row and opens onDetail on tap.
 * onDetail builds a details dialog with a favourite toggle, URL copying, a timestamp format
 * toggle, tag chips, and edit, delete and open-linked-row actions. setAliasId must run before the
 * entry is shown, because it queries the linked row's name; toPasswords writes aliasId back into
 * the stored record.
 */
package cn.jalnevan.passport.data.pass;

import com.mcxiaoke.next.utils.StringUtils;

import support.logging.core.Logger;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.base.showcase.BasePass;
import cn.jalnevan.passport.db.MainDBHelper;
import cn.jalnevan.passport.db.room.structures.Passwords;
import cn.jalnevan.passport.ui.activities.PassportActivity;
import cn.jalnevan.passport.widget.EvaporateTextView;
import cn.jalnevan.passport.widget.FavoriteView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.snackbar.Snackbar;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.Date;

import app.util.DateFormatter;
import app.util.ColorUtils;
import app.util.PassportUtils;
import app.data.entity.Favorite;
import app.data.entity.Tag;
import app.passport.transfer.PasswordCursorReader;
import app.ui.passlist.PassAdapter;

public class OAuthPass extends BasePass{
    /**
     * puppetName stays null until setAliasId runs; before that getDescription formats it as the
     * text "null".
     */
    public OAuthPass() {
        puppetName = null;
    }

    @Override
    public View bindView(PassAdapter.ViewHolder holder, int position, PassAdapter mAdapter, BasePass lastPass) {
        ImageButton button=holder.itemView.findViewById(R.id.cardButton);
        // An entry that failed to decrypt opens the error view instead of the details dialog;
        // otherwise details open and the rate dialog may follow.
        button.setOnClickListener(v -> {
            if(ifError())
                mAdapter.showPassError(OAuthPass.this);
            else {
                onDetail((PassportActivity) mAdapter.getActivity(),mAdapter,holder);
                PassportUtils.showRateDialog(mAdapter.getActivity(),false);
            }
        });
        AppCompatTextView tv_char = holder.itemView.findViewById(R.id.tv_char);
        // The section header appears on row 0, or when the first sort character differs from
        // the previous pass's.
        if(position == 0 || lastPass.getSort()[0] != getSort()[0]){
            holder.itemView.findViewById(R.id.rl_sort).setVisibility(View.VISIBLE);
            tv_char.setText(String.valueOf(getSort()[0]));
        }
        else
            holder.itemView.findViewById(R.id.rl_sort).setVisibility(View.GONE);
        ((TextView) holder.itemView.findViewById(R.id.cardTextView)).setText(getName());
        ((EvaporateTextView) holder.itemView.findViewById(R.id.cardTextView2)).animateText((ifError()) ? "⚠ 无法解密此项，点击查看详细信息": getDescription());
        return holder.itemView;
    }

    @Override
    public boolean descriptionToggleable() {
        // There is no hidden description form, which is why getDescriptionHide returns null.
        return false;
    }

    @Override
    public String getDescription() {
        // With puppetName "Mail" this yields the use_oauth string, a colon, then "Mail".
        return String.format("%s: %s", PassportApp.getInstance().getString(R.string.use_oauth),puppetName);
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
    public void onDetail(PassportActivity activity, PassAdapter mAdapter, PassAdapter.ViewHolder holder) {
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View add_view = layoutInflater.inflate(R.layout.dialog_view_oauth, null);
        // Padding values are raw pixels, not dp.
        add_view.setPadding(38, 50, 50, 20);

        // The remark view appears only for a non-empty remark.
        if (StringUtils.isNotEmpty(getRemark())) {
            add_view.findViewById(R.id.tv_remark).setVisibility(View.VISIBLE);
            ((AppCompatTextView) add_view.findViewById(R.id.tv_remark)).setText(getRemark());
        }
        ((AppCompatTextView) add_view.findViewById(R.id.tv_name)).setText(getName());
        final FavoriteView favoriteView = add_view.findViewById(R.id.btn_frequent);
        // Checked when the favourites table holds a row of type "password" linked to this entry's
        // id.
        favoriteView.setChecked(PassportUtils.hasEntry(PassportApp.database, "password", getId()));
        favoriteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A checked view means a favourite row exists, so it is deleted; otherwise one is
                // inserted. Both branches end by toggling the view and requesting a sync.
                if (favoriteView.isChecked()) {
                    Favorite record = new Favorite();
                    // Deletion goes by the favourite row's own id, looked up from this entry's id,
                    // not by the entry id itself.
                    record.rowId = PassportUtils.findEntryId(PassportApp.database, "password", getId());
                    PassportApp.database.getFavoriteDao().delete(record);
                } else {
                    Favorite record = new Favorite();
                    record.linkId = getId();
                    record.type = "password";
                    PassportApp.database.getFavoriteDao().insert(record);
                }
                favoriteView.toggle();
                MainDBHelper.updateLastUpdateAndSync(PassportApp.database);
            }
        });
        // Only the first URL is shown, as its host; with no URLs the whole URL layout is hidden.
        if (getUrls().length != 0)
            ((MaterialEditText) add_view.findViewById(R.id.tv_url)).setText(getUrls()[0].getHost());
        else
            add_view.findViewById(R.id.layout_url).setVisibility(View.GONE);
        ((MaterialEditText) add_view.findViewById(R.id.tv_timestamp)).setText(DateFormatter.formatTimeAgo(new Date(getTimeStamp()), false));
        add_view.findViewById(R.id.tv_timestamp).setOnClickListener(new View.OnClickListener() {
            // Each listener instance keeps its own flag, so every dialog starts untoggled and each
            // click flips between the two time formats.
            boolean timestampToggled = false;

            @Override
            public void onClick(View v) {
                timestampToggled = !timestampToggled;
                ((MaterialEditText) v.findViewById(R.id.tv_timestamp)).setText(DateFormatter.formatTimeAgo(new Date(getTimeStamp()), timestampToggled));
            }
        });
        // With the "lasted_regular" preference on, one simulated click opens the dialog in the
        // toggled format; a user click then flips it back.
        if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("lasted_regular", false)) {
            add_view.findViewById(R.id.tv_timestamp).performClick();
        }
        // Each tag becomes a chip: white text on dark colours, black otherwise, with the tag
        // colour at alpha 180 for the fill and 200 for the stroke.
        for (Tag entry : getTags()) {
            int contrastColor = Color.WHITE;
            if (!ColorUtils.isDarkColor(Color.red(entry.color), Color.green(entry.color), Color.blue(entry.color)))
                contrastColor = Color.BLACK;
            Chip ch = new Chip(add_view.getContext());
            ch.setText(entry.key + "");
            ch.setTextColor(contrastColor);
            ch.setChipBackgroundColor(ColorStateList.valueOf(Color.argb(180, Color.red(entry.color), Color.green(entry.color), Color.blue(entry.color))));
            ch.setChipStrokeWidth(5f);
            ch.setChipStrokeColor(ColorStateList.valueOf(Color.argb(200, Color.red(entry.color), Color.green(entry.color), Color.blue(entry.color))));
            ((ChipGroup) add_view.findViewById(R.id.view_tag)).addView(ch);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton(R.string.close, null);
        // Opens the add-pass screen prefilled from this entry, with request code 0.
        builder.setNegativeButton(R.string.edit, (dialog, which) -> activity.startActivityForResult(PassportActivity.createAddPassIntent(this, activity), 0));
        builder.setView(add_view);
        // The listener is null here because the neutral button is set up after show(); getButton
        // returns it only once the dialog exists.
        builder.setNeutralButton(R.string.delete, null);
        AlertDialog dialog = builder.show();
        // Copies the full first URL, not just the displayed host, or an empty string when there
        // are no URLs, then closes the dialog.
        add_view.findViewById(R.id.tv_url).setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            String url = getUrls().length == 0 ? "" : getUrls()[0].toString();
            clipboard.setPrimaryClip(ClipData.newPlainText(null, url));
            Snackbar snackbar = Snackbar.make(holder.itemView, "已复制到剪切板", Snackbar.LENGTH_LONG);
            snackbar.setAnchorView(R.id.bottom_navigation_bar);
            snackbar.show();
            Logger.log("已复制备注：" + getName());
            dialog.dismiss();
        });
        Button view_relative = add_view.findViewById(R.id.btn_view_relative);
        view_relative.setText(String.format(activity.getString(R.string.view_alias_master), puppetName));
        // Dismisses this dialog, loads the row whose _id equals aliasId, rebuilds it as a pass and
        // opens its own details dialog; any failure ends in a toast.
        view_relative.setOnClickListener(v -> {
            try{
                dialog.dismiss();
                Cursor cursor = PassportApp.database.
                        getDatabase().query("SELECT * FROM password WHERE _id=" + getAliasId() + " LIMIT 1", null);
                cursor.moveToFirst();
                PassportUtils.readPass(new PasswordCursorReader(),cursor).onDetail(activity,mAdapter,holder);
                cursor.close();
            }catch(Throwable th){
                Toast.makeText(activity, "载入时出现问题。", Toast.LENGTH_LONG).show();
            }
        });
        // The neutral button asks to delete this pass
        Button btn_Neutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        btn_Neutral.setTextColor(Color.RED);
        // Replacing the listener after show() stops the automatic dismiss, so this dialog is
        // dismissed explicitly once the delete confirmation is open.
        btn_Neutral.setOnClickListener(v -> {
            PassAdapter.confirmDelete(add_view.getContext(), this).setOnDismissListener(d -> {});
            dialog.dismiss();
        });
    }

    @Override
    public void runOnAUTOFILL() {
    }

    /**
     * The _id of the linked row in the password table.
     */
    public int aliasId;
    public int getAliasId() {
        return aliasId;
    }

    /**
     * The linked row must exist: on an empty result moveToFirst moves nowhere and getString
     * throws.
     */
    public void setAliasId(int aliasId) {
        this.aliasId = aliasId;
        Cursor oauth = PassportApp.database
                .getDatabase().query("SELECT `_id`,`name` FROM password WHERE _id=" + aliasId + " LIMIT 1", null);
        oauth.moveToFirst();
        this.puppetName = oauth.getString(oauth.getColumnIndexOrThrow("name"));
        oauth.close();
    }

    @Override
    public Passwords toPasswords() {
        // Starts from the base record and adds the link, so the alias survives a save and reload.
        Passwords passwords =  super.toPasswords();
        passwords.alias=getAliasId();
        return passwords;
    }

    /**
     * Display name of the linked row, filled by setAliasId and used by getDescription and the
     * open-linked-row button.
     */
    public String puppetName;
}
