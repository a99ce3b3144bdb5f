/*
 * Fragment for adding a new password entry or editing an existing one, with a site name, host,
 * account name, password and coloured tags. setArguments stores the row id, and onViewCreated
 * turns that id into a cursor position in the "password" table before calling insert(int).
 * insert(int) wires the views, fills them from the row when editing, and starts a background load
 * of distinct user names for the spinner. onSubmit validates the fields, writes new or changed
 * tags to the "tags" table, inserts or updates the password row and finishes the activity with
 * result 1. The shared field position marks the mode: -1 means a new entry, and any other value is
 * the edited row's index in the password cursor.
 */
package cn.jalnevan.fragment.newpass;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.AppCompatSpinner;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FilterQueryProvider;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.jalnevan.base.AddPassBaseFragment;
import cn.jalnevan.database.Database;
import cn.jalnevan.passport.MainApplication;
import cn.jalnevan.passport.R;
import cn.jalnevan.utils.AppUtils;
import cn.jalnevan.utils.ColorUtils;

import com.cunoraz.tagview.TagView;
import com.cunoraz.tagview.c;
import com.cunoraz.tagview.e;
import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

public class NewPassFragment extends AddPassBaseFragment {

    MaterialEditText et_user;
    MaterialEditText et_url;
    MaterialEditText et_name;
    MaterialEditText et_pw;
    Database sql;
    MaterialAutoCompleteTextView atv;
    TagView tv;
    /**
     * Spinner entries. Index 0 is an action label and later indices are distinct user names. The
     * whole list is replaced when loading finishes.
     */
    ArrayList<String> accounts;
    /**
     * Set from the "id" argument. It stays -1 only when setArguments is never called.
     */
    int id = -1;
    /**
     * Index of the edited row in the cursor returned by sql.queryTable("password"). It stays -1
     * for a new entry or when no row has the matching _id. onSubmit queries again and moves to
     * this index, so both queries must list rows in the same order.
     */
    int position = -1;

    public NewPassFragment() {
    }

    /**
     * 获取密码
     */
    private String getPassword() {
        return MainApplication.getStoredPassword();
    }

    /**
     * The int parameter shadows the field. The spinner listener moves the cursor c before reading;
     * the background loader walks a cursor of its own.
     */
    private void insert(final int position) {
        getView().findViewById(R.id.btn_newTag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newTag();
            }
        });
        getView().findViewById(R.id.btn_toggleVisible).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleVisible(v);
            }
        });
        et_user = ((MaterialEditText) getActivity().findViewById(R.id.et_user));
        et_url = ((MaterialEditText) getActivity().findViewById(R.id.et_url));
        et_name = ((MaterialEditText) getActivity().findViewById(R.id.et_name));
        et_pw = ((MaterialEditText) getActivity().findViewById(R.id.et_pw));
        final AppCompatSpinner spin = (AppCompatSpinner) getActivity().findViewById(R.id.spin);
        // This cursor stays open for the listeners below, which move it to position before each
        // read.
        final Cursor c = sql.queryTable("password");
        if (position > -1) c.moveToPosition(position);
        tv = (TagView) getActivity().findViewById(R.id.tag_group);
        //Set the tag listener
        tv.setOnTagDeleteListener(new c() {
            @Override
            public void 鍚煎晩(TagView view, e tag, int position) {

                // The reported index is passed straight to view.鍚煎晩(int).
                view.鍚煎晩(position);

            }
        });
        tv.setOnTagClickListener(new com.cunoraz.tagview.b() {
            @Override
            public void 鍚煎晩(final e tag, final int i) {
                // The dialog opens on the item's current 褰撶劧鍟 value. On dismiss, the picked colour
                // is written back into that same object, so onSubmit saves it.
                final ColorPickerDialog dialog = new ColorPickerDialog(getActivity(), tag.褰撶劧鍟);
                dialog.setAlphaSliderVisible(false);
                dialog.setHexValueEnabled(true);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface di) {
                        tag.褰撶劧鍟 = dialog.getColor();
                        // Workaround here
                        tv.鍚煎晩(new e("Processing"));
                        tv.鍚煎晩(tv.getTags().size() - 1);
                    }
                });
                dialog.setTitle("选择一个颜色");
                dialog.show();
            }
        });
        if (position > -1) {
            // When editing, the row's stored tag string (comma-separated ids, or "-1") is turned
            // into items by AppUtils.parseTags and handed to tv.
            tv.鍚煎晩(AppUtils.parseTags(sql, c.getString(c.getColumnIndexOrThrow("tags"))));
        }

        accounts = new ArrayList<>();
        // This placeholder gives the spinner an entry while accounts load. onAccountsLoaded
        // replaces the list.
        accounts.add(getString(R.string.loading));
        // The adapter reads the accounts field on every call, so it picks up the new list once
        // onAccountsLoaded assigns it.
        final AccountAdapter accountAdapter = new AccountAdapter();
        spin.setAdapter(accountAdapter);
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int item, long id) {

                // Index 0 means typing a name by hand: the field is shown and filled with the
                // edited row's user, or cleared for a new entry. Any other index picks a loaded
                // name and hides the field, which still carries that name for onSubmit to read.
                if (item == 0) {
                    if (position > -1) {
                        // The cursor is moved to the edited row before it is read.
                        c.moveToPosition(position);
                    }
                    String userText = position > -1 ? c.getString(c.getColumnIndexOrThrow("user")) : "";
                    et_user.setText(userText);
                    et_user.setVisibility(View.VISIBLE);
                } else {
                    et_user.setVisibility(View.GONE);
                    et_user.setText(accounts.get(item));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        // Disabled until the account load finishes, and left disabled if the "disable_user"
        // preference is true.
        spin.setEnabled(false);
        if (position > -1) {
            c.moveToPosition(position);
            String url = c.getString(c.getColumnIndex("host"));
            try{
                url = new URL("http://" + url).getHost();
            }catch(Exception e){
            }
            et_name.setText(c.getString(c.getColumnIndex("name")));
            et_url.setText(url);
            et_user.setText(c.getString(c.getColumnIndex("user")));
            // The stored pw value goes through b.a.楦 together with the value from getPassword
            // before it is shown. Saving uses b.a.鍚煎晩 with the same second argument.
            et_pw.setText(com.mcxiaoke.next.utils.b.a.楦(c.getString(c.getColumnIndex("pw")), getPassword()));
        } else {
            try {
                // For a new entry, the URL field is prefilled with the launching intent's data
                // string, which may be null. Any exception is only printed.
                String url = getActivity().getIntent().getDataString();
                et_url.setText(url);
            } catch (Exception e) {
                System.out.println("Add New!");
            }
        }
        //get all accounts
        new AsyncTask<Void, Void, Exception>() {
            // Filled on the worker, then swapped in for accounts on the UI thread.
            final ArrayList<String> loaded = new ArrayList<>();

            protected Exception loadAccounts(Void... params) {
                // The label's wording depends on whether this is an edit or a new entry. Keeping
                // it at index 0 is what the spinner listener's item == 0 branch relies on.
                loaded.add(position > -1 ? "更改用户名" : "添加新用户名");
                Cursor rows = sql.queryTable("password");
                rows.moveToFirst();
                try { // here the exception for an empty result can be caught
                    do {
                        String user = rows.getString(rows.getColumnIndexOrThrow("user"));
                        // Duplicates are skipped, so each name appears once in first-seen order.
                        // For example, users a, b, a give [label, a, b].
                        if (!loaded.contains(user)) {
                            loaded.add(user);
                        }
                    } while (rows.moveToNext());
                } catch (Exception e) {
                    return e;
                } finally {
                    rows.close();
                }
                return null;
            }

            protected void onAccountsLoaded(Exception e) {
                super.onPostExecute(e);
                // This runs on the UI thread even if loading failed. In that case loaded holds the
                // label plus any names read before the exception.
                accounts = loaded;
                if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("disable_user", false)) {
                    spin.setEnabled(true);
                }
                accountAdapter.notifyDataSetChanged();
            }

            // These hooks only forward, so reading happens on the worker thread and the list swap
            // happens on the UI thread.
            @Override
            protected Exception doInBackground(Void... params) {
                return loadAccounts(params);
            }

            @Override
            protected void onPostExecute(Exception result) {
                onAccountsLoaded(result);
            }
        }.execute();
    }


    /**
     * 向表插入数据
     *
     * @param name
     *            名字
     * @param user
     *            用户名
     * @param pw
     *            密码
     * @param tags
     *            标签label
     */
    private boolean insert(String name, String host, String user, String pw, String tags) {
        // Returns false, and shows the exception text in a toast, if building the values or
        // inserting throws.
        boolean flag = true;
        ContentValues values;
        try {
            values = new ContentValues();
            values.put("name", name);
            values.put("host", host);
            values.put("user", user);
            // pw is stored after going through b.a.鍚煎晩 with the value from getPassword.
            values.put("pw", com.mcxiaoke.next.utils.b.a.鍚煎晩(pw, getPassword()));
            // Save moment in milliseconds since the epoch. The edit path in onSubmit writes the
            // same field.
            values.put("time", System.currentTimeMillis());
            values.put("tags", tags);
            sql.insert(values, "password");
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
            flag = false;
        }
        return flag;
    }

    /**
     * Validates the autocomplete text and, if accepted, adds it to the tag view only. Database
     * writes wait for onSubmit.
     */
    public void newTag() {
        //check valid
        String tag = atv.getText().toString();
        // Checked before anything else. For example, a 6-character text gets the length error
        // without the other checks running.
        if (tag.length() > 5) {
            atv.setError("内容过长");
            return;
        }
        List<e> tags = tv.getTags();
        boolean exist = false;
        for (int i = 0; i < tags.size(); i++) {
            if (tags.get(i).楦.equals(tag)) {
                exist = true;
                break;
            }
        }
        // After the length check, the order is: empty text or the "未分类" placeholder, then an
        // exact-name duplicate, then any space. Only the first failure is reported.
        if (tag.equals("") || tag.equals("未分类")) {
            atv.setError("内容不合法！");
            return;
        } else if (exist) {
            atv.setError("内容已存在！");
        } else if (tag.contains(" ")) {
            atv.setError("内容不能包含空格！");
        } else {

            SQLiteDatabase db = sql.getReadableDatabase();
            // This finds an existing tag by its exact name. A hit reuses its _id and stored colour.
            // Otherwise id stays -1 so onSubmit inserts the tag, and a random colour is chosen.
            Cursor c = db.query("tags", new String[]{"_id", "color"}, "name = ?", new String[]{tag}, null, null, null, "1");
            c.moveToFirst();
            int id = c.getCount() > 0 ? c.getInt(c.getColumnIndexOrThrow("_id")) : -1;
            // A stored colour is kept as text and parsed back to an int. A non-numeric value would
            // make Integer.valueOf throw.
            int color = c.getCount() > 0 ? Integer.valueOf(c.getString(c.getColumnIndexOrThrow("color"))) : ColorUtils.randomColor();
            e newItem = new e(tag);
            newItem.瀛 = true;
            newItem.鍚煎晩 = id;
            newItem.褰撶劧鍟 = color;
            tv.鍚煎晩(newItem);
            c.close();
            // When the first item is the placeholder "未分类", index 0 is handed to tv.鍚煎晩(int), the
            // same overload the delete listener calls with an index.
            if(tv.getTags().get(0).楦.equals("未分类")){
                tv.鍚煎晩(0);
            }
            atv.setText("");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_new, container, false);
    }

    @Override
    public void onSubmit() {
        // Used only on the edit path, which moves it to position to read the row's _id for the
        // update.
        final Cursor c = sql.queryTable("password");
        // The first empty field among name, user and password gets an error and nothing is saved.
        // URL and tags may be left empty.
        if (et_name.getText().toString().equals("")) {
            et_name.setError("此项不可不填");
        } else if (et_user.getText().toString().equals("")) {
            et_user.setError("此项不可不填");
        } else if (et_pw.getText().toString().equals("")) {
            et_pw.setError("此项不可不填");
        } else {
            //deal with tags:
            StringBuilder tagsid = new StringBuilder();
            // With no tag items at all, the row stores "-1".
            if (tv.getTags().size() == 0) {
                tagsid.append("-1");
            } else {
                //check current Tags
                Cursor tags = sql.queryTable("tags");
                // Every item except the placeholder is written to "tags": a known id is updated
                // with its current name and colour, and an unknown one is inserted so its new row
                // id is used. Each id is followed by a comma, so ids 3 and 7 give "3,7,".
                for (e t : tv.getTags()) {
                    if (t.楦.equals("未分类")) {
                        continue;
                    }
                    if (t.鍚煎晩 != -1) {
                        tagsid.append(t.鍚煎晩);
                        ContentValues values = new ContentValues();
                        values.put("name", t.楦);
                        values.put("color", t.褰撶劧鍟);
                        sql.update(t.鍚煎晩, values, "tags");
                    } else {
                        ContentValues values = new ContentValues();
                        values.put("name", t.楦);
                        values.put("color", t.褰撶劧鍟);
                        tagsid.append((int) sql.insert(values, "tags"));
                    }
                    tagsid.append(",");

                }
                tags.close();
            }
            String realhost;
            try {
                // The field is parsed as a full URL first. Text without a scheme, such as a bare
                // host, makes URL throw, and the text is then stored as entered.
                realhost = new URL(et_url.getText().toString()).getHost();
            } catch (Exception e) {
                realhost = et_url.getText().toString();
            }

            // -1 inserts a new row. Any other value updates, by _id, the row found at position in
            // a freshly queried cursor. Both paths set result 1 and close the screen.
            if (position == -1) {
                insert(et_name.getText().toString(), realhost, et_user.getText().toString(), et_pw.getText().toString(), tagsid.toString());
                getActivity().setResult(1);
                getActivity().finish();

            } else {
                c.moveToPosition(position);
                ContentValues values = new ContentValues();
                values.put("name", et_name.getText().toString());
                values.put("host", realhost);
                values.put("user", et_user.getText().toString());
                values.put("pw", com.mcxiaoke.next.utils.b.a.鍚煎晩(et_pw.getText().toString(), getPassword()));
                values.put("tags", tagsid.toString());
                values.put("time", System.currentTimeMillis());
                sql.update(c.getInt(c.getColumnIndex("_id")), values, "password");
                getActivity().setResult(1);
                getActivity().finish();
            }
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // sql must be set here, before the adapter and insert(position), since both query it.
        sql = MainApplication.database;
        atv = (MaterialAutoCompleteTextView) getActivity().findViewById(R.id.et_tag);
        SimpleCursorAdapter tagAdapter = new SimpleCursorAdapter(
                getActivity(), android.R.layout.simple_list_item_2, sql.queryTable("tags"),
                new String[]{"name", "color"},
                new int[]{android.R.id.text1, android.R.id.text2},
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        // When a suggestion is picked, this puts the tag's name into the field instead of the
        // cursor's default string form.
        tagAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                return cursor.getString(cursor.getColumnIndexOrThrow("name"));
            }
        });
        //Set filter for Query Provider
        tagAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {

                SQLiteDatabase db = sql.getReadableDatabase();

                // Substring match: typing "wo" suggests both "work" and "network".
                return db.query("tags", new String[]{"_id", "name", "color"}, "name like ?", new String[]{"%" + constraint.toString() + "%"}, null, null, null);
            }
        });
        atv.setAdapter(tagAdapter);
        // A linear scan turns the row _id into its index in the password cursor. If nothing
        // matches, position stays -1 and the screen acts as a new entry.
        if (id != -1) {
            Cursor c = sql.queryTable("password");
            c.moveToFirst();
            if (c.getCount() > 0) {
                do {
                    if (c.getInt(c.getColumnIndexOrThrow("_id")) == id) {
                        position = c.getPosition();
                        break;
                    }
                } while (c.moveToNext());
            }
        }
        // Calls the int overload, which sets up every view and starts the account load.
        insert(position);
    }

    @Override
    public void setArguments(Bundle args) {
        // Bundle.getInt gives 0 when "id" is absent, so a bundle without that key makes
        // onViewCreated look for _id 0.
        this.id = args.getInt("id");
        super.setArguments(args);
    }

    /**
     * A checked toggle shows the password as plain text. Unchecked adds the password variation,
     * which masks it again.
     */
    public void toggleVisible(View view) {
        ((MaterialEditText) getActivity().findViewById(R.id.et_pw)).setInputType(((ToggleButton) (view)).isChecked() ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }


    /**
     * Spinner adapter over the current accounts list. Items and ids are just their indices, and
     * the spinner listener looks the names up in accounts by that index.
     */
    class AccountAdapter extends BaseAdapter {
        /**
         * The Class AccountViewHolder.
         */
        private class AccountViewHolder {

            /**
             * The text.
             */
            TextView text;
        }

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public Object getItem(int index) {
            return index;
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup arg2) {
            // Rows are recycled: a simple_list_item_1 view is inflated only when no convertView is
            // offered, and its TextView is cached in the view's tag for reuse.
            AccountViewHolder holder = null;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(
                        android.R.layout.simple_list_item_1, null);
                holder = new AccountViewHolder();
                holder.text = (TextView) convertView
                        .findViewById(android.R.id.text1);
                convertView.setTag(holder);
            } else {
                holder = (AccountViewHolder) convertView.getTag();
            }
            holder.text.setText(accounts.get(index));
            return convertView;
        }
    }

}
