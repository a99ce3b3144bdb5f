/*
 * Lets the user create or edit a password entry that reuses another stored account's credentials.
 * onViewCreated opens a cursor over password rows whose alias is null and fills the account
 * spinner from it. When an id was passed in, it also loads the entry's name, host and tags. newTag
 * checks typed tag names and adds them to the TagView, and clicking a tag recolors it. onSubmit
 * saves new or changed tags to the tags table, joins their ids, and inserts or updates the
 * password row with the chosen account's _id as alias. The cursor field stays open from view
 * creation until onDestroy, and setArguments must set id before the view is created.
 */
package cn.jalnevan.fragment.newpass;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SimpleAdapter;

import cn.jalnevan.base.AddPassBaseFragment;
import cn.jalnevan.database.Database;
import cn.jalnevan.database.DatabaseAccess;
import cn.jalnevan.passport.MainApplication;
import cn.jalnevan.passport.R;
import cn.jalnevan.utils.AppUtils;
import cn.jalnevan.utils.ColorUtils;

import com.cunoraz.tagview.OnTagClickListener;
import com.cunoraz.tagview.OnTagDeleteListener;
import com.cunoraz.tagview.Tag;
import com.cunoraz.tagview.TagView;
import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

public class OAuthPassFragment extends AddPassBaseFragment {
    /**
     * Account rows with no alias, backing the spinner; onSubmit reads its count and the row at
     * selected, so it must stay open until onDestroy.
     */
    Cursor cursor;
    /**
     * id is -1 for a new entry, otherwise the _id of the password row being edited; selected
     * mirrors the spinner position and indexes rows of cursor.
     */
    int id = -1, selected = 0;

    /**
     * Checks the text in the tag input and adds it as a deletable tag. Names longer than five
     * characters, empty names, the placeholder 未分类, names already shown or names containing a
     * space are rejected with an error on the input. For example "ab c" passes the length check
     * but fails the space check.
     */
    public void newTag() {
        final TagView tagGroup = (TagView) getActivity().findViewById(R.id.tag_group);
        final MaterialAutoCompleteTextView tagInput = (MaterialAutoCompleteTextView) getActivity().findViewById(R.id.et_tag);
        String name = tagInput.getText().toString();
        if (name.length() > 5) {
            tagInput.setError("内容过长");
        } else {
            List<Tag> tags = tagGroup.getTags();
            boolean duplicate = false;
            // Exact, case-sensitive comparison against the tags already in the group.
            for (int i = 0; i < tags.size(); i++) {
                if (tags.get(i).text.equals(name)) {
                    duplicate = true;
                    break;
                }
            }
            if (name.equals("") || name.equals("未分类")) {
                tagInput.setError("内容不合法！");
                return;
            }
            if (duplicate) {
                tagInput.setError("内容已存在！");
                return;
            }
            if (name.contains(" ")) {
                tagInput.setError("内容不能包含空格！");
                return;
            }
            // A stored tag with the same name reuses its id and color, so submit updates that row;
            // id -1 marks a tag to insert on submit.
            Cursor cursor = MainApplication.database.getReadableDatabase().query("tags", new String[]{"_id", "color"},
                    "name = ?", new String[]{name}, null, null, null, "1");
            cursor.moveToFirst();
            Tag tag = new Tag(name);
            tag.isDeletable = true;
            tag.id = cursor.getCount() > 0 ? cursor.getInt(cursor.getColumnIndexOrThrow("_id")) : -1;
            // Colors are stored as text and parsed back to an int; names not yet in the table get
            // the default color.
            tag.layoutColor = cursor.getCount() > 0 ?
                    Integer.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("color"))).intValue() : ColorUtils.getDefaultColor();
            tagGroup.addTag(tag);
            cursor.close();
            // Checked after adding, so the placeholder goes only once a real tag has taken its
            // place.
            if (tagGroup.getTags().get(0).text.equals("未分类")) {
                //移除模板标签
                tagGroup.remove(0);
            }
            // Clearing the input lets the next tag be typed straight away.
            tagInput.setText("");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_oauth, container, false);
    }

    /**
     * Closes the shared cursor, which the spinner adapter reads until then.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cursor.close();
    }

    @Override
    public void onSubmit() {
        // An empty account list means there is nothing to alias, so nothing is saved.
        if (cursor.getCount() <= 0) {
            Snackbar.make(getActivity().findViewById(R.id.et_name), "没有可用的账户可供选择", Snackbar.LENGTH_LONG).show();
        } else {
            MaterialEditText et_name = (MaterialEditText) getActivity().findViewById(R.id.et_name);
            MaterialEditText et_url = (MaterialEditText) getActivity().findViewById(R.id.et_url);
            // The name is the only required field; the URL may be empty.
            if (et_name.getText().toString().equals("")) {
                et_name.setError("此项不可不填");
            } else {
                Database db = DatabaseAccess.getDatabase(getActivity());
                TagView tagGroup = (TagView) getActivity().findViewById(R.id.tag_group);
                StringBuilder stringBuilder = new StringBuilder();
                // With no tags the column holds -1; otherwise each id is followed by a comma, so
                // tags with ids 3 and 7 give "3,7,". If only the placeholder is present the string
                // stays empty.
                if (tagGroup.getTags().size() == 0) stringBuilder.append("-1");
                else {
                    Cursor cursor = db.queryTable("tags");
                    for (Tag tag : tagGroup.getTags()) {
                        if (tag.text.equals("未分类")) continue;
                        // Known tags are rewritten so a changed color is kept; new ones are
                        // inserted and the returned row id is used.
                        if (tag.id != -1) {
                            stringBuilder.append(tag.id);
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("name", tag.text);
                            contentValues.put("color", tag.layoutColor);
                            db.update(tag.id, contentValues, "tags");
                        } else {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("name", tag.text);
                            contentValues.put("color", tag.layoutColor);
                            stringBuilder.append((int) db.insert(contentValues, "tags"));
                        }
                        stringBuilder.append(",");
                    }
                    cursor.close();
                }
                String url;
                // A full URL with a scheme is reduced to its host; text that URL cannot parse,
                // such as a domain typed without a scheme, is stored as typed.
                try {
                    url = new URL(et_url.getText().toString()).getHost();
                } catch (Exception e) {
                    url = et_url.getText().toString();
                }
                // Moves the shared cursor to the spinner's choice before its _id is read.
                cursor.moveToPosition(selected);
                ContentValues contentValues = new ContentValues();
                // The alias column links this entry to the chosen account. It is left out when
                // keep-same is checked, so an update then keeps the alias the row already has.
                if (!((AppCompatCheckBox) getView().findViewById(R.id.cb_keep_same)).isChecked())
                    contentValues.put("alias", cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                contentValues.put("host", url);
                contentValues.put("tags", stringBuilder.toString());
                contentValues.put("name", et_name.getText().toString());
                // Saved in milliseconds since the epoch.
                contentValues.put("time", System.currentTimeMillis());
                db = DatabaseAccess.getDatabase(getActivity());
                // A new entry is inserted; when editing, the stored row is looked up by id and
                // updated in place.
                if (id == -1) db.insert(contentValues, "password");
                else {
                    Cursor cursor = DatabaseAccess.getDatabase(getActivity()).getReadableDatabase().query(
                            "password", null, "_id=?", new String[]{String.valueOf(id)}, null, null, null, "1");
                    cursor.moveToFirst();
                    db.update(cursor.getInt(cursor.getColumnIndexOrThrow("_id")), contentValues, "password");
                    cursor.close();
                }
                // Result code 1 goes back to the calling activity before it closes.
                getActivity().setResult(1);
                getActivity().finish();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final AppCompatSpinner accountSpinner = (AppCompatSpinner) view.findViewById(R.id.cs_oauth);
        // Only rows whose alias is null are offered, so an entry cannot alias another alias.
        cursor = DatabaseAccess.getDatabase(getContext()).getReadableDatabase().query("password",
                new String[]{"_id", "name", "host", "user", "pw", "time", "tags", "alias"}
                , "alias is null", null, null, null, null);
        if (cursor.getCount() > 0)
            accountSpinner.setAdapter(new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, cursor,
                    new String[]{"name", "user"},//这里是数据库的字段名
                    new int[]{android.R.id.text1, android.R.id.text2}, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER));
        else {
            // Without accounts, a single disabled placeholder item is shown; onSubmit catches this
            // case through the cursor count.
            ArrayList arrayList = new ArrayList<Map<String, String>>();
            Map map = new HashMap();
            map.put("title", "没有可用选项");
            arrayList.add(map);
            accountSpinner.setAdapter(new SimpleAdapter(getActivity(), arrayList, android.R.layout.simple_list_item_1, new String[]{"title"},
                    new int[]{android.R.id.text1}));
            accountSpinner.setEnabled(false);
        }
        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Kept for onSubmit, which moves the cursor to this position.
                selected = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        ((CheckBox) view.findViewById(R.id.cb_keep_same)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeping the existing account makes a new choice pointless, so the spinner is
                // hidden.
                accountSpinner.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });
        // A new entry has no alias to keep, so the box is forced off and locked, which makes the
        // spinner choice required.
        if (id == -1) {
            ((AppCompatCheckBox) view.findViewById(R.id.cb_keep_same)).setChecked(false);
            view.findViewById(R.id.cb_keep_same).setEnabled(false);
        }
        view.findViewById(R.id.tv_what_is_oauth).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens an explanatory page in whatever app handles ACTION_VIEW for web
                        // links.
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse("https://zh.wikipedia.org/wiki/OAuth");
                        intent.setData(content_url);
                        startActivity(intent);
                    }
                }
        );
        final TagView tagGroup = (TagView) getActivity().findViewById(R.id.tag_group);
        // Deleting removes the tag only from the view; the tags table is untouched, and the
        // entry's tag list changes only on submit.
        tagGroup.setOnTagDeleteListener(new OnTagDeleteListener() {
            @Override
            public void onTagDeleted(TagView tagView, final Tag tag, final int position) {
                //Remove from a list
                tagView.remove(position);
            }
        });
        tagGroup.setOnTagClickListener(new OnTagClickListener() {
            @Override
            public void onTagClick(final Tag tag, final int position) {
                // Opens a picker seeded with the tag's current color, with the alpha slider hidden
                // and hex input allowed.
                final ColorPickerDialog colorPicker = new ColorPickerDialog(getActivity(), tag.layoutColor);
                colorPicker.setAlphaSliderVisible(false);
                colorPicker.setHexValueEnabled(true);
                colorPicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        tag.layoutColor = colorPicker.getColor();//更新节点
                        // Adding and then removing a throwaway tag makes the TagView rebuild its
                        // views, so the new color shows.
                        tagGroup.addTag(new Tag("Processing"));
                        tagGroup.remove(tagGroup.getTags().size() - 1);
                    }
                });
                colorPicker.setTitle("选择一个颜色");
                colorPicker.show();
            }
        });
        // Edit mode fills the fields from the stored row, and AppUtils.parseTags turns the saved
        // tags string back into Tag objects.
        if (id > -1) {
            Cursor cursor = DatabaseAccess.getDatabase(getActivity()).getReadableDatabase().query("password", null,
                    "_id=?", new String[]{String.valueOf(this.id)}, null, null, null, "1");
            cursor.moveToFirst();
            ((AppCompatEditText) getActivity().findViewById(R.id.et_name)).setText(
                    cursor.getString(cursor.getColumnIndexOrThrow("name")));
            ((AppCompatEditText) getActivity().findViewById(R.id.et_url)).setText(
                    cursor.getString(cursor.getColumnIndexOrThrow("host")));
            //加载标签
            tagGroup.addTags(AppUtils.parseTags(DatabaseAccess.getDatabase(getActivity()),
                    cursor.getString(cursor.getColumnIndexOrThrow("tags"))));
            cursor.close();
        }

        // The add-tag button runs newTag, which does all the checking.
        getView().findViewById(R.id.btn_newTag).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        newTag();
                    }
                }
        );
    }

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        // Read before onViewCreated, which uses it to choose between edit and new mode.
        id = bundle.getInt("id");
    }
}
