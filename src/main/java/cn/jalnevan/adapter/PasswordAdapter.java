/*
 * Shows password entries from a database cursor as a sorted, letter-grouped card list, and opens a
 * details dialog for each entry with copy, edit, delete and linked-account actions. Rows are
 * copied out of the cursor field into string maps in display, which the filter, the binder and the
 * section lookup all read by position. Tapping the card button re-reads that row by _id and builds
 * the dialog. Tapping the card body toggles its second line. Deleting swaps in DeletingFragment,
 * then one second later, on the UI thread, removes the row and the rows that refer to it, and
 * shows a new fragment of the same class.
 */
package cn.jalnevan.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalnevan.base.PasswordShowcaseBaseFragment;
import cn.jalnevan.database.DatabaseAccess;
import cn.jalnevan.fragment.ClassFragment;
import cn.jalnevan.fragment.DeletingFragment;
import cn.jalnevan.fragment.TagFragment;
import cn.jalnevan.model.EntryComparator;
import cn.jalnevan.passport.MainActivity;
import cn.jalnevan.passport.MainApplication;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.services.DestroyService;
import cn.jalnevan.utils.AppUtils;
import cn.jalnevan.utils.PinyinInitials;

import com.cunoraz.tagview.TagView;
import com.jaredrummler.fastscrollrecyclerview.FastScrollRecyclerView;
import com.mcxiaoke.next.utils.b;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Positions index display, not the cursor, so the cursor has to be re-read into display before any
 * notify call.
 */
public class PasswordAdapter extends RecyclerView.Adapter <PasswordAdapter.ViewHolder>
        implements Filterable, FastScrollRecyclerView.b {

    /**
     * Source for both refreshMainList and the filter; replaced by notifyDataSetChanged(Cursor),
     * which does not close the old one.
     */
    public Cursor cursor;
    /**
     * Host of the list: its activity backs every dialog, and after a delete a fresh instance of
     * its class replaces it, taking along the tag id if it is a ClassFragment.
     */
    private PasswordShowcaseBaseFragment fragment;
    /**
     * Rows on screen: each map holds column values as strings plus a sortBy initial.
     * publishResults replaces the list and refreshMainList clears and refills it.
     */
    private List<Map<String, String>> display;
    private Filter mFilter;
    /**
     * Anchor view for every Snackbar in the dialogs.
     */
    private View mainView;

    public PasswordAdapter(PasswordShowcaseBaseFragment fragment, Cursor cursor) {
        this.cursor = cursor;
        this.fragment = fragment;
        // Looked up once, so main_rv must already be in the activity when the adapter is built.
        mainView = fragment.getActivity().findViewById(R.id.main_rv);
        mFilter = new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence query) {
                // Reads the field at filter time, so a cursor swapped in by
                // notifyDataSetChanged(Cursor) is the one searched.
                Cursor cursor = PasswordAdapter.this.cursor;
                // Both the query and the columns are lower-cased, so matching ignores case. An
                // empty query is contained in every string, so it keeps every row. A missing host
                // matches as empty text.
                query = query.toString().toLowerCase();
                cursor.moveToFirst();
                final List<Map<String, String>> filteredModelList = new ArrayList<>();
                // The count check keeps the do-while from reading a row on an empty cursor, which
                // then yields an empty list.
                if (cursor.getCount() != 0) do {
                    final String text = cursor.getString(cursor.getColumnIndex("name")).toLowerCase();
                    final String url = cursor.isNull(cursor.getColumnIndex("host")) ? "" : cursor.getString(cursor.getColumnIndex("host")).toLowerCase();
                    if (text.contains(query.toString()) || url.contains(query.toString())) {
                        Map<String, String> map = new HashMap<>();
                        map.put("name", cursor.getString(cursor.getColumnIndex("name")));
                        map.put("host", cursor.getString(cursor.getColumnIndex("host")));
                        map.put("user", cursor.getString(cursor.getColumnIndex("user")));
                        map.put("pw", cursor.getString(cursor.getColumnIndex("pw")));
                        map.put("tags", cursor.getString(cursor.getColumnIndex("tags")));
                        map.put("time", cursor.getString(cursor.getColumnIndex("time")));
                        map.put("alias", cursor.getString(cursor.getColumnIndex("alias")));
                        // _id is stored as text so every map value is a String; readers turn it
                        // back with Integer.valueOf.
                        map.put("_id", String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                        // Names must be non-empty, since charAt(0) throws on an empty one.
                        map.put("sortBy", PinyinInitials.getInitial(map.get("name").charAt(0)).toString());
                        filteredModelList.add(map);
                        // Leaves the filtered list in the same EntryComparator order that
                        // refreshMainList uses, which the header logic in onBindViewHolder relies
                        // on.
                        Collections.sort(filteredModelList, new EntryComparator());
                    }
                } while (cursor.moveToNext());
                FilterResults results = new FilterResults();
                results.values = filteredModelList;
                return results;
            }

            @Override
            public void publishResults(CharSequence query, FilterResults results) {
                // display now points at the filter's new list, and later refreshMainList calls
                // clear that list.
                display = (ArrayList<Map<String, String>>) results.values;
                // Drops the results object's reference to the list that display now holds.
                results.values = null;
                notifyDataSetChanged();
            }
        };
        // display has to exist before refreshMainList, which begins by clearing it.
        display = new ArrayList<>();
        refreshMainList();
    }

    private Activity getActivity() {
        return fragment.getActivity();
    }

    /**
     * Copies every cursor row from the first one into display, then sorts once. On an empty cursor
     * display is left empty.
     */
    private void refreshMainList() {
        display.clear();
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                Map<String, String> map = new HashMap<>();
                map.put("name", cursor.getString(cursor.getColumnIndex("name")));
                map.put("host", cursor.getString(cursor.getColumnIndex("host")));
                map.put("user", cursor.getString(cursor.getColumnIndex("user")));
                map.put("pw", cursor.getString(cursor.getColumnIndex("pw")));
                map.put("time", cursor.getString(cursor.getColumnIndex("time")));
                map.put("tags", cursor.getString(cursor.getColumnIndex("tags")));
                map.put("_id", String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                map.put("alias", cursor.getString(cursor.getColumnIndex("alias")));
                map.put("sortBy", PinyinInitials.getInitial(map.get("name").charAt(0)).toString());
                display.add(map);
            } while (cursor.moveToNext());
            Collections.sort(display, new EntryComparator());
        }
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    @Override
    public int getItemCount() {
        return display.size();
    }

    @Override
    public String getSectionName(int position) {
        // The same sortBy initial that onBindViewHolder prints in a row's header.
        return display.get(position).get("sortBy");
    }

    /**
     * Rebuilds display from the new cursor before notifying, so the counts and rows the view asks
     * for match.
     */
    public void notifyDataSetChanged(Cursor cursor) {
        this.cursor = cursor;
        refreshMainList();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        ImageButton cardButton = (ImageButton) holder.itemView.findViewById(R.id.cardButton);
        // The position goes in the view tag, and the click handler reads it back from the view at
        // click time.
        cardButton.setTag(position);
        cardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("SetTextI18n")
            public void onClick(View view) {
                final int position = (int) view.getTag();
                // The row is re-read by _id, limited to one, rather than taken from display, so
                // the dialog shows the stored values. For example "7" gives 7, then "7" again as
                // the argument.
                Cursor cursor = MainApplication.database.getReadableDatabase().query("password", null, "_id=?", new String[]{String.valueOf(Integer.valueOf(display.get(position).get("_id")))}, null, null, null, "1");
                cursor.moveToFirst();
                final Map<String, String> map = new HashMap<>();
                map.put("name", cursor.getString(cursor.getColumnIndex("name")));
                map.put("host", cursor.getString(cursor.getColumnIndex("host")));
                map.put("user", cursor.getString(cursor.getColumnIndex("user")));
                map.put("pw", cursor.getString(cursor.getColumnIndex("pw")));
                map.put("time", cursor.getString(cursor.getColumnIndex("time")));
                map.put("tags", cursor.getString(cursor.getColumnIndex("tags")));
                map.put("_id", String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                map.put("alias", cursor.getString(cursor.getColumnIndex("alias")));
                // The values are already copied into map, so the cursor can close before the
                // dialog is built.
                cursor.close();
                // Any Throwable while building the dialog, such as a time value that does not
                // parse, leads to an alert whose negative button deletes the entry by _id and
                // recreates the activity.
                try {
                    showDetails(Integer.valueOf(display.get(position).get("_id")), map);
                } catch (Throwable e) {
                    new AlertDialog.Builder(getActivity()).setTitle("无法解密此项").setMessage("可能是此项已经无效或者数据库出现问题。").setPositiveButton("确定", null).setNegativeButton("删除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainApplication.database.deleteById(Integer.valueOf(map.get("_id")), "password");
                            getActivity().recreate();
                        }
                    }).show();
                }
            }

            // Builds and shows the dialog for one entry map. It is also called again for the
            // linked account. A non-null alias holds the _id of the linked row; such entries hide
            // ll_for_no_alias and leave the user and password fields empty.
            private void showDetails(final int entryId, final Map<String, String> map) {
                final boolean isAlias = map.get("alias") != null;
                LayoutInflater inflater = getActivity().getLayoutInflater();
                @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_view_details, null);
                view.setPadding(50, 20, 50, 20);
                Calendar c = Calendar.getInstance();
                // time holds epoch milliseconds. A null or non-numeric value throws here, which
                // the caller's catch handles.
                c.setTimeInMillis(Long.valueOf(map.get("time")));

                ((AppCompatTextView) view.findViewById(R.id.tv_url)).setText(map.get("host"));
                ((AppCompatTextView) view.findViewById(R.id.tv_timestamp)).setText(c.getTime().toString());
                if (!isAlias)
                    ((MaterialEditText) view.findViewById(R.id.tv_user)).setText(map.get("user"));
                if (!isAlias)
                    ((MaterialEditText) view.findViewById(R.id.tv_pw)).setText(b.a.楦(map.get("pw"), MainApplication.getStoredPassword()));
                if (isAlias)
                    view.findViewById(R.id.ll_for_no_alias).setVisibility(View.GONE);
                TagView tagView = ((TagView) view.findViewById(R.id.view_tag));
                tagView.鍚煎晩(AppUtils.parseTags(MainApplication.database, map.get("tags"), false));
                // The neutral button gets a null listener because it is rewired after show():
                // getButton returns the button only once the dialog is shown. A listener set
                // straight on the button also keeps it from dismissing the dialog on its own.
                final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setPositiveButton(R.string.close, null).setTitle(map.get("name")).setNegativeButton(R.string.edit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.insert(Integer.valueOf(map.get("_id")), getActivity());
                    }
                }).setView(view).setNeutralButton(R.string.delete, null).show();
                // Besides copying, the password and copy-all buttons start DestroyService, while
                // the host and user copies do not.
                view.findViewById(R.id.btn_copy_pw).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        android.content.ClipboardManager cm = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setPrimaryClip(ClipData.newPlainText(null, b.a.楦(map.get("pw"), MainApplication.getStoredPassword())));
                        Snackbar.make(mainView, R.string.copied, Snackbar.LENGTH_LONG).show();
                        getActivity().startService(new Intent(getActivity(), DestroyService.class));
                        AppUtils.showToast("已复制密码：" + map.get("name"));
                        dialog.dismiss();
                    }
                });
                // Tapping the host text copies the host.
                view.findViewById(R.id.tv_url).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        android.content.ClipboardManager cm = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setPrimaryClip(ClipData.newPlainText(null, map.get("host")));
                        Snackbar.make(mainView, "已复制到剪切板", Snackbar.LENGTH_LONG).show();
                        AppUtils.showToast("已复制备注：" + map.get("name"));
                        dialog.dismiss();
                    }
                });
                view.findViewById(R.id.btn_copy_user).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        android.content.ClipboardManager cm = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setPrimaryClip(ClipData.newPlainText(null, map.get("user")));
                        Snackbar.make(mainView, "已复制到剪切板", Snackbar.LENGTH_LONG).show();
                        AppUtils.showToast("已复制用户名：" + map.get("name"));
                        dialog.dismiss();
                    }
                });
                if (!isAlias) {
                    // Copies the user and the password value together as one labelled plain-text
                    // clip.
                    view.findViewById(R.id.btn_copy_all).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            android.content.ClipboardManager cm = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            cm.setPrimaryClip(ClipData.newPlainText(null, "账号：" + map.get("user") + " 密码：" + b.a.楦(map.get("pw"), MainApplication.getStoredPassword())));
                            Snackbar.make(mainView, "已复制到剪切板", Snackbar.LENGTH_LONG).show();
                            getActivity().startService(new Intent(getActivity(), DestroyService.class));
                            AppUtils.showToast("已复制用户名和密码：" + map.get("name"));
                            dialog.dismiss();
                        }
                    });
                } else {
                    // For alias entries the copy-all button is reused to open the linked account.
                    Button linkedButton = (Button) view.findViewById(R.id.btn_copy_all);
                    linkedButton.setText("查看关联账户");
                    linkedButton.setTag(entryId);
                    linkedButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                dialog.dismiss();
                                // alias is matched against _id, so the linked row is fetched by
                                // its own id.
                                Cursor cursor = MainApplication.database.getReadableDatabase().query("password", new String[]{"*"}, "_id=?", new String[]{map.get("alias")}, null, null, null, "1");
                                cursor.moveToFirst();
                                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                                // The linked account's own row, keyed by column name as map is.
                                Map<String, String> linked = new HashMap<>();
                                // Every column, _id included, is read as a string, giving the same
                                // shape as map, so showDetails can read it the same way.
                                for (String column : cursor.getColumnNames()) linked.put(column, cursor.getString(cursor.getColumnIndex(column)));
                                // If the linked row has its own alias, its dialog offers the same
                                // jump again.
                                showDetails(id, linked);
                                cursor.close();
                            } catch (Throwable ignored) {
                                Toast.makeText(getActivity(), "载入时出现问题。", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
                Button deleteButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                deleteButton.setTextColor(Color.RED);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // entries that log in with this account are deleted along with it
                        final Cursor referring = MainApplication.database.getReadableDatabase().query("password", new String[]{"*"}, "alias=?", new String[]{map.get("_id")}, null, null, null);
                        final boolean hasReferrers = referring.getCount() > 0;
                        // The cursor stays open only when it has rows, because the timer task
                        // walks it later.
                        if (!hasReferrers) referring.close();
                        // The warning line is appended only when referring rows exist.
                        new AlertDialog.Builder(getActivity()).setTitle(R.string.delete).setMessage(String.format("您确定要删除词条：%s吗？%s", map.get("name"), hasReferrers ? "\n\n发现有用此账号登录的通行证，删除此账号会一并删除这些通行证！" : "")).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface confirmDialog, int which) {
                                AppUtils.showToast("已删除条目" + (hasReferrers ? "及其子项目" : "") + "：" + map.get("name"));
                                // The activity, fragment class and tag id are captured now,
                                // because the fragment is about to be replaced by
                                // DeletingFragment. id stays -1 unless the fragment is a
                                // ClassFragment.
                                final MainActivity activity = (MainActivity) PasswordAdapter.this.fragment.getActivity();
                                final Class<?> fragmentClass = PasswordAdapter.this.fragment.getClass();
                                final int[] id = new int[]{-1};
                                if (PasswordAdapter.this.fragment instanceof ClassFragment)
                                    id[0] = ((ClassFragment) PasswordAdapter.this.fragment).getTagId();
                                // show the deleting screen, then delete and reload the list a second later
                                ((MainActivity) getActivity()).fragment(new DeletingFragment());
                                // Timer runs the task on its own thread after 1000 ms, so the work
                                // is posted back to the UI thread before fragments change.
                                new Timer("newTimer").schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Needs a public no-argument constructor on the
                                                    // fragment class; failure lands in the catch below.
                                                    PasswordShowcaseBaseFragment fragment = (PasswordShowcaseBaseFragment) fragmentClass.newInstance();
                                                    Bundle bundle = new Bundle();
                                                    bundle.putInt("id", id[0]);
                                                    fragment.setArguments(bundle);
                                                    MainApplication.database.deleteById(Integer.valueOf(map.get("_id")), "password");
                                                    // hasReferrers means the count was above zero, so
                                                    // the do-while reads a real first row.
                                                    if (hasReferrers) {
                                                        referring.moveToFirst();
                                                        do {
                                                            MainApplication.database.deleteById(referring.getInt(referring.getColumnIndexOrThrow("_id")), "password");
                                                        } while (referring.moveToNext());
                                                    }
                                                    // The new fragment's own cursor decides where to go.
                                                    // If it has rows, that fragment is shown. If it is
                                                    // empty but the table still has rows, TagFragment is
                                                    // shown. If the table is empty, the activity is
                                                    // recreated.
                                                    Cursor listed = fragment.onCursor();
                                                    if (listed.getCount() != 0) {
                                                        activity.fragment(fragment);
                                                    } else {
                                                        Cursor all = DatabaseAccess.getDatabase(activity).queryAll("password");
                                                        if (all.getCount() != 0) {
                                                            activity.fragment(new TagFragment());
                                                        } else activity.recreate();
                                                        all.close();
                                                    }
                                                    listed.close();
                                                    activity.showTip("条目" + (hasReferrers ? "及其子项目" : "") + "已删除");
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    activity.fragment(new TagFragment());
                                                    activity.showTip("删除条目时出现问题");
                                                }
                                            }
                                        });
                                    }
                                }, 1000);
                                // Closes the details dialog once the delete is confirmed; the
                                // timed task runs after this.
                                dialog.dismiss();
                            }
                        }).setNegativeButton("取消", null).show();
                    }
                });
                AppUtils.setScreenSecure(getActivity(), false);
            }
        });
        AppCompatTextView initial = ((AppCompatTextView) holder.itemView.findViewById(R.id.tv_char));
        // The header shows at position 0 or where the initial differs from the previous row's.
        // Sorting keeps equal initials together. With three names whose initials are A, B, B,
        // headers show at 0 and 1 and hide at 2.
        if (position == 0 || (
                !PinyinInitials.getInitial(display.get(position).get("name").charAt(0)).toString().equals(
                        PinyinInitials.getInitial(display.get(position - 1).get("name").charAt(0)).toString())
        )) {
            holder.itemView.findViewById(R.id.rl_sort).setVisibility(View.VISIBLE);
            initial.setText(display.get(position).get("sortBy"));
        } else {
            holder.itemView.findViewById(R.id.rl_sort).setVisibility(View.GONE);
        }
        // Alias rows query the linked entry's name on every bind for the second line.
        boolean isAlias = display.get(position).get("alias") != null;
        String aliasName = null;
        if (isAlias) {
            Cursor cursor = MainApplication.database.getReadableDatabase().query("password", new String[]{"name"}, "_id=?", new String[]{display.get(position).get("alias")}, null, null, null, "1");
            cursor.moveToFirst();
            aliasName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            cursor.close();
        }
        View click = holder.itemView.findViewById(R.id.fl_click_entry);
        // tag: holder, position, mode (0 = user and host shown, 1 = password shown)
        click.setTag(new Object[]{holder, position, 0});
        click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Holder and position come from the tag, not the enclosing method, so they follow
                // the latest bind.
                ViewHolder holder = ((ViewHolder) ((Object[]) view.getTag())[0]);
                int pos = (int) ((Object[]) view.getTag())[1];
                boolean isalias = display.get(pos).get("alias") != null;
                // Alias rows ignore the tap and keep the linked-account line.
                if (!isalias) {
                    int mod = (int) ((Object[]) view.getTag())[2];
                    if (mod == 0) {
                        ((TextView) holder.itemView.findViewById(R.id.cardTextView2)).setText(b.a.楦(display.get(pos).get("pw"), MainApplication.getStoredPassword()));
                        view.setTag(new Object[]{holder, pos, 1});
                    } else {
                        String url = display.get(pos).get("host");
                        ((TextView) holder.itemView.findViewById(R.id.cardTextView2)).setText(String.format("%s%s", display.get(pos).get("user"), (url == null || url.equals("") ? "" : " • " + url)));
                        view.setTag(new Object[]{holder, pos, 0});
                    }
                }
            }
        });
        ((TextView) holder.itemView.findViewById(R.id.cardTextView)).setText(display.get(position).get("name"));
        String url = display.get(position).get("host");
        ((TextView) holder.itemView.findViewById(R.id.cardTextView2)).setText(isAlias ? String.format("%s: %s", getActivity().getString(R.string.use_oauth), aliasName) : String.format("%s%s", display.get(position).get("user"), (url == null || url.equals("") ? "" : " • " + url)));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // With a null parent, the layout_* attributes on the card's root element are not applied.
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.card_passwords_showcase, null);
        return new ViewHolder(view);
    }

    /**
     * Holds only the item view; onBindViewHolder finds child views by id on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View view) {
            super(view);
        }
    }
}
