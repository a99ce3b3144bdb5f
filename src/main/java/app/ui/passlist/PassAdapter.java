/*
 * Feeds a RecyclerView with password entries read from a database cursor, and lets the user
 * search, inspect decryption errors and delete entries. The constructor loads the host fragment's
 * full cursor through refresh. A search goes through the Filter, which asks the host for a
 * matching cursor and passes it to updateCursor, which also ends in refresh. refresh rebuilds the
 * sorted list and the shared PasswordPass.securityMap off the main thread and swaps them in on it,
 * so binding reads a finished list. Deletion goes through confirmDelete, called directly or from
 * the error dialog of showPassError.
 */
package app.ui.passlist;

import support.logging.core.Logger;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.base.showcase.BasePass;
import cn.jalnevan.passport.data.pass.PasswordPass;
import cn.jalnevan.passport.db.MainDBHelper;
import cn.jalnevan.passport.db.room.structures.Passwords;
import cn.jalnevan.passport.ui.activities.PassportActivity;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import app.util.CharArrays;
import app.util.PassportUtils;
import app.lists.base.CursorListFragment;
import app.passport.transfer.PasswordCursorReader;

import com.mcxiaoke.next.utils.CryptoUtils;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class PassAdapter extends RecyclerView.Adapter<PassAdapter.ViewHolder> implements Filterable {
    /**
     * Replaced as a whole by refresh on the main thread rather than edited in place.
     */
    public Vector<BasePass> passes;
    /**
     * Looked up in the host activity by id; when it is null, refresh skips clearing the recycled
     * view pool.
     */
    public View recyclerView;
    public CursorListFragment host;
    public Filter filter;

    public static AlertDialog confirmDelete(Context context, BasePass basePass) {
        // Child entries are rows whose alias is this entry's id; they are looked up when the
        // dialog is built, so a child added while the dialog is open is not deleted with the
        // entry.
        List<Passwords> passwords = PassportApp.database.getPasswordDao().findByAlias(basePass.getId());
        boolean hasChild = passwords.size() > 0;
        if (!hasChild) {
            passwords.clear();
        }
        // The dialog is shown here and then returned; its message adds a warning paragraph only
        // when children exist.
        return new AlertDialog.Builder(context)
                .setTitle(R.string.delete)
                .setMessage(String.format("您确定要删除 %s 吗？%s",
                        basePass.getName(),
                        hasChild ? "\n\n发现有用此账号登录的通行证，删除此账号会一并删除这些通行证！" : ""))
                .setPositiveButton("确定", (dialog, v) -> {
                    Logger.log("已删除条目" + (hasChild ? "及其子项目" : "") + "：" + basePass.getName());
                    try {
                        // The DAO deletes by primary key, so a row with only _id set is enough to
                        // remove the entry.
                        Passwords row = new Passwords();
                        row._id = basePass.getId();
                        PassportApp.database.getPasswordDao().delete(row);
                        // Favorites rows that point at the entry through link_id are removed as
                        // well.
                        PassportApp.database.getWritableDatabase().delete("favorites", "link_id=?", new String[]{String.valueOf(basePass.getId())});
                        if (hasChild) {
                            for (Passwords password : passwords) {
                                Passwords childRow = new Passwords();
                                childRow._id = password._id;
                                PassportApp.database.getPasswordDao().delete(childRow);
                                PassportApp.database.getWritableDatabase().delete("favorites", "link_id=?", new String[]{String.valueOf(password._id)});
                            }
                        }
                        // Reached only after every delete succeeded; a failing delete jumps to the
                        // catch, so earlier deletes stay done and this update is skipped.
                        MainDBHelper.updateLastUpdateAndSync(PassportApp.database);
                        Toast.makeText(context,
                                "条目" + (!hasChild ? "" : "及其子项目") + "已删除"
                                , Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Logger.error(e, "");
                        Toast.makeText(context,
                                "删除条目时出现问题"
                                , Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    public PassAdapter(CursorListFragment host) {
        setHasStableIds(true);
        this.host = host;
        recyclerView = host.getActivity().findViewById(R.id.main_rv);
        setHasStableIds(true);
        passes = new Vector<>();
        filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                filterResults.values = host.queryMatching(charSequence.toString());
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                if (filterResults.values != null) {
                    updateCursor((Cursor) filterResults.values);
                } else {
                    ((PassportActivity) getActivity()).showProgress(false);
                }
            }
        };
        refresh(host.getAllCursor());
    }

    public void showPassError(BasePass basePass) {
        if (basePass.ifError()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("可能是此项已经无效或者数据库出现问题。\n\n以下信息用于调试：");
            // Each recorded exception adds its text and a newline after the fixed explanation.
            for (Exception e: basePass.getErrors()) {
                buffer.append(e.toString());
                buffer.append("\n");
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle("无法解密此项")
                    .setMessage(buffer.toString())
                    .setNeutralButton(R.string.delete, (dialog, which) -> confirmDelete(getActivity(), basePass))
                    .setNegativeButton(R.string.close, null)
                    .show()
                    .getButton(DialogInterface.BUTTON_NEUTRAL)
                    .setTextColor(getActivity()
                            .getColor(R.color.color_error));
        }
    }

    /**
     * Builds a new list and securityMap from the cursor on a background worker. On the main thread
     * it then swaps them in, closes the cursor and redraws, so rows are never read while they are
     * being rebuilt. The cursor is consumed, so callers must not reuse it.
     */
    public final void refresh(Cursor cursor) {
        // FavoritesFragment gives no cursor while it recreates the activity: nothing to load.
        if (cursor == null) return;
        // New containers are made for each call: the map step fills them and doOnNext publishes
        // them, so a load in progress never touches the list on screen.
        Vector<BasePass> newPasses = new Vector<>();
        Map<String, Integer> counts = new HashMap<>();
        // The lock covers only assembling and subscribing the chain; the work itself runs later on
        // the worker thread, outside the lock.
        synchronized (this) {
            Observable.just(cursor)
                    .map(rows -> {
                        // A closed or empty cursor leaves the list empty; doOnNext still closes it
                        // and notifies.
                        if (rows.isClosed() || rows.getCount() == 0) return rows;
                        rows.moveToFirst();
                        PasswordCursorReader reader = new PasswordCursorReader();
                        do {
                            // Rows the reader cannot turn into an entry come back as null and are
                            // skipped.
                            BasePass basePass = PassportUtils.readPass(reader, rows);
                            if (basePass != null) {
                                if (basePass instanceof PasswordPass) {
                                    // 统计相同密码出现的次数。
                                    String password = ((PasswordPass) basePass).getDecryptedPassword();
                                    // Counts are keyed by the MD5 of each decrypted password, so
                                    // the map holds hashes rather than passwords. For example,
                                    // entries with passwords a, b and a give two keys, one counted
                                    // 2 and the other 1.
                                    String pass = CryptoUtils.HASH.md5(password);
                                    if (counts.get(pass) != null) {
                                        counts.put(pass, counts.get(pass) + 1);
                                    } else {
                                        counts.put(pass, 1);
                                    }
                                }
                                newPasses.addElement(basePass);
                            }
                        } while (rows.moveToNext());
                        // Sorts by getSort compared character by character, then by shorter name,
                        // then by lower click count, all ascending. For example, two entries with
                        // equal sort keys and names of 3 and 5 characters put the 3-character one
                        // first.
                        Collections.sort(newPasses, Comparator
                                .comparing(BasePass::getSort, CharArrays::compareChars)
                                .thenComparingInt(basePass -> basePass.getName().length()) // 最优先关联较短的。
                                .thenComparingInt(BasePass::getClickCount)); // 然后是点击率。
                        return rows;
                    })
                    // One worker thread, so loads that overlap (a refresh and the search it
                    // reapplies) are built one after the other and swapped in in that order.
                    .subscribeOn(Schedulers.single())
                    .observeOn(Schedulers.from(ContextCompat.getMainExecutor(getActivity())))
                    .doOnNext(rows -> {
                        rows.close();
                        passes = newPasses;
                        PasswordPass.securityMap = counts;
                        // Old holders are dropped because the new list may use different view
                        // types at the same positions.
                        if (recyclerView != null) ((RecyclerView) recyclerView).getRecycledViewPool().clear();
                        notifyDataSetChanged();
                    })
                    .subscribe(((PassportActivity) getActivity()).observer);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return passes.get(position).getViewHolderType();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an entry's id changes whenever its index in the list changes.
        return position;
    }

    @Override
    public int getItemCount() {
        if (passes == null) return 0;
        return passes.size();
    }

    public Activity getActivity() {
        return host.getActivity();
    }

    public static CursorListFragment getHost(PassAdapter passAdapter) {
        return passAdapter.host;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type from getItemViewType picks which layout BasePass inflates.
        return new ViewHolder(BasePass.getView(viewType, parent, LayoutInflater.from(getActivity())));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            BasePass entity = this.passes.get(position);
            // Binding also receives the entry above, or null at the first position. Any exception
            // while binding is swallowed and leaves the holder as it was.
            entity.bindView(holder, position, this, position - 1 < 0 ? null : this.passes.get(position - 1));
        } catch (Exception e) {
        }
    }

    public void updateCursor(Cursor cursor) {
        // Goes through refresh, so the cursor is consumed and closed there.
        refresh(cursor);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * A plain holder; all binding is done by BasePass.bindView.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
