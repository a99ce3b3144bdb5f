/*
 * Edits or creates a password record whose alias points at another stored record, and also edits
 * the record's tags. Ssssss reads the record being edited, if any, from the incoming bundle. The
 * view setup then opens a cursor of candidate target rows for the spinner, fills the form and
 * wires the tag and colour-picker listeners. addNewTag checks typed tags against the tags table.
 * save writes the tags and the record, sets result 1 and finishes the host. The accounts cursor
 * opened in view setup is read by save and closed in Mmmmmmmmmm, so both rely on view setup having
 * run first.
 */
package app.passport.oauth;

import QQOOOOOOOOO.QQOOOOOOOO.lIllIlII.QQOOOOOOO_2;
import QQOOOOOOOOO.QQOOOOOOOO.lIllIlII.lIIlIIIIl_2;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SimpleAdapter;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;

import app.passport.base.fragment.BaseFragment;
import app.passport.data.room.entity.Tags;
import app.passport.filter.ColorUtils;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.base.showcase.BasePass;
import cn.jalnevan.passport.db.MainDBHelper;
import cn.jalnevan.passport.db.PassportDatabaseWrapper;
import cn.jalnevan.passport.db.room.structures.Passwords;
import cn.jalnevan.passport.io.PassportSerializable;

import com.cunoraz.tagview.TagView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OAuthFragment extends BaseFragment {
    /**
     * Record being edited; it stays null when the bundle carries no readable "passport" entry,
     * which puts the screen in create mode.
     */
    public BasePass pass = null;
    /**
     * Rows the alias may point to; its positions match the spinner's positions one to one.
     */
    public Cursor accounts;
    public Bundle bundle;
    /**
     * Spinner position of the chosen target; save moves accounts to this row to read its _id.
     */
    public int selected = 0;

    @Override
    public void Mmmmmmmmmm() {
        super.Mmmmmmmmmm();
        // Releases the cursor opened in the view setup method.
        accounts.close();
    }

    @Override
    public void Ssssss(Bundle savedInstanceState) {
        super.Ssssss(savedInstanceState);
        // Kept so the view setup can read "extra_url" when no record is being edited.
        bundle = savedInstanceState;
        // A null bundle, a missing key or a failed cast all end in the swallowed exception and
        // leave pass null.
        try {
            pass = ((PassportSerializable) savedInstanceState.getSerializable("passport")).getPass();
        } catch (Exception ignored) {
        }
    }

    @Override
    public View lIllIlII(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_oauth, container, false);
    }

    @Override
    public void lIllIlII(View view, Bundle savedInstanceState) {
        super.lIllIlII(view, savedInstanceState);
        AppCompatSpinner oauths = view.findViewById(R.id.cs_oauth);
        // Only rows with a negative alias are offered as targets, sorted by their alphabet key
        // ignoring case.
        accounts = MainDBHelper.getInstance(Oooooooo())
                .getDatabase().query("SELECT * FROM password WHERE alias < 0 ORDER BY UPPER(`alphabet`)");
        if (accounts.getCount() > 0) {
            // Each row's name and user columns fill the two text lines of the row layout.
            oauths.setAdapter(new lIIlIIIIl.Ssssssssss.lIllIlII.lIIlIlIlii_2(
                    Ssssssss(),
                    android.R.layout.simple_list_item_2,
                    accounts,
                    new String[]{"name", "user"},
                    new int[]{android.R.id.text1, android.R.id.text2},
                    2
            ));
        } else {
            // With no candidates, one fixed entry is shown and the spinner is disabled; save then
            // stops at its first check.
            List<Map<String, String>> values = new ArrayList<>();
            Map<String, String> map = new HashMap<>();
            map.put("title", "没有可用选项");
            values.add(map);
            SimpleAdapter adapter = new SimpleAdapter(
                    Ssssssss(),
                    values,
                    android.R.layout.simple_list_item_1,
                    new String[]{"title"},
                    new int[]{android.R.id.text1}
            );
            oauths.setAdapter(adapter);
            oauths.setEnabled(false);
        }
        oauths.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selected = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // A checked box hides the spinner, and save then leaves the record's alias unchanged.
        CheckBox keepSame = view.findViewById(R.id.cb_keep_same);
        keepSame.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                oauths.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });
        // A new record has no alias to keep, so the box is forced off and disabled and save always
        // takes the alias from the spinner.
        if (pass == null) {
            ((AppCompatCheckBox) view.findViewById(R.id.cb_keep_same)).setChecked(false);
            view.findViewById(R.id.cb_keep_same).setEnabled(false);
        }
        view.findViewById(R.id.tv_what_is_oauth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("android.intent.action.VIEW",
                        Uri.parse("https://links.example/nMSxq3"));
                OAuthFragment.this.lIllIlII(intent);
            }
        });
        // The tag view is found through Ssssssss(), the same object save later calls setResult and
        // finish on, not through the inflated view.
        TagView tagView = Ssssssss().findViewById(R.id.tag_group);
        tagView.setOnTagDeleteListener(new QQOOOOOOOOO.QQOOOOOOOO.lIllIlII.lIIlIlIli_2() {
            @Override
            public void lIllIlII(TagView tagView1, QQOOOOOOO_2 tag, int position) {
                tagView1.lIllIlII(position);
            }
        });
        tagView.setOnTagClickListener(new lIIlIIIIl_2() {
            @Override
            public void lIllIlII(QQOOOOOOO_2 tag, int position) {
                // The picker opens preset to the tag's current colour, and its listener repeats
                // the logic of ColorPickListener against this tag view.
                QQOOOOOOOOO.Sssssssss.lIllIlII.lIllIlII.lIIlIlIli_2.Ssssssss_2 builder =
                        QQOOOOOOOOO.Sssssssss.lIllIlII.lIllIlII.lIIlIlIli_2.C();
                builder.lIllIlII(tag.QQOOOOOOOOO_4);
                builder.lIIlIlIli(false);
                builder.lIllIlII(false);
                QQOOOOOOOOO.Sssssssss.lIllIlII.lIllIlII.lIIlIlIli_2 colorPickerDialog =
                        builder.lIllIlII();
                colorPickerDialog.lIllIlII(new QQOOOOOOOOO.Sssssssss.lIllIlII.lIllIlII.lIIlIlIlii_2() {
                    @Override
                    public void lIllIlII(int colorPicked) {

                    }

                    @Override
                    public void lIllIlII(int dialogId, int color) {
                        tag.QQOOOOOOOOO_4 = color;
                        if(!ColorUtils.isDark(Color.red(color),Color.green(color),Color.blue(color))){
                            tag.lIIlIlIli = Color.BLACK;
                            tag.Sssssssssss = Color.BLACK;
                        }else{
                            tag.lIIlIlIli = Color.WHITE;
                            tag.Sssssssssss = Color.WHITE;
                        }

                        // Add and remove a placeholder tag so the tag view redraws
                        tagView.lIllIlII(new QQOOOOOOO_2("Processing"));
                        tagView.lIllIlII(tagView.getTags().size() - 1);
                    }
                });
                colorPickerDialog.lIllIlII(OAuthFragment.this.Ssssssss().Ssssssssss(), "color-picker-dialog");
            }
        });
        // In edit mode the form starts from the stored record; in create mode only the URL is
        // prefilled from the bundle.
        if (pass != null) {
            ((TextInputLayout) Ssssssss().findViewById(R.id.et_name)).getEditText().setText(pass.getName());
            ((AppCompatEditText) Ssssssss().findViewById(R.id.et_remark)).setText(pass.getRemark());
            // A record without a first host leaves the URL field blank, because the exception is
            // swallowed.
            try {
                ((AppCompatEditText) Ssssssss().findViewById(R.id.et_url)).setText(pass.getHost()[0].getHost());
            } catch (Exception ignored) {

            }
            tagView.lIllIlII(pass.getTags(true));
        } else {
            // A null bundle throws here and is swallowed, so the URL field stays blank.
            try {
                ((AppCompatEditText) Ssssssss().findViewById(R.id.et_url)).setText(bundle.getString("extra_url"));
            } catch (Exception ignored) {
            }
        }
        Zzzzzzzzzzz().findViewById(R.id.btn_newTag)
                .setOnClickListener(view1 -> addNewTag());
    }

    /**
     * Adds the typed text as a tag after a chain of checks, and on any failure sets an error on
     * the input instead. Text longer than 5 characters fails first, so "abcdefg" gets the length
     * message. The empty string and the reserved "未分类" label fail next, then a name already in the
     * view, then any space. For example "a b" passes the length, reserved and duplicate checks and
     * fails only on the space.
     */
    public void addNewTag() {
        TagView tagView = Ssssssss().findViewById(R.id.tag_group);
        MaterialAutoCompleteTextView text = Ssssssss().findViewById(R.id.et_tag);
        String str = text.getText().toString();
        String msg = null;
        if (str.length() <= 5) {
            List<QQOOOOOOO_2> tags = tagView.getTags();
            boolean hasTag = false;
            // Exact, case-sensitive match on the tag text.
            for (int i = 0; i < tags.size(); i++) {
                if (tags.get(i).lIIlIIIIl.equals(str)) {
                    hasTag = true;
                    break;
                }
            }
            if (!str.equals("") && !str.equals("未分类")) {
                if (!hasTag) {
                    if (str.contains(" ")) {
                        msg = "内容不能包含空格！";
                    } else {
                        // A stored tag with the same name lends its id and colour. Otherwise the
                        // id is -1, which marks the tag as new, and a fresh colour is picked.
                        Cursor cursor = PassportApp.database.getDatabase().query(
                                "SELECT `_id`,`color` from tags WHERE `name` = "
                                        + DatabaseUtils.sqlEscapeString(str) + " LIMIT 1");
                        // When no row matches, moveToFirst fails, but both reads below check
                        // getCount first, so the cursor is never read.
                        cursor.moveToFirst();
                        QQOOOOOOO_2 tag = new QQOOOOOOO_2(str);
                        tag.QQOOOOOOO = true;
                        tag.lIllIlII = cursor.getCount() > 0
                                ? cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
                                : -1;
                        tag.QQOOOOOOOOO_4 = cursor.getCount() > 0
                                ? Integer.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("color")))
                                : ColorUtils.newTagColor();
                        tagView.lIllIlII(tag);
                        cursor.close();
                        // The list is never empty here, because a tag was just added; the reserved
                        // label is removed only when it sits at index 0.
                        if (tagView.getTags().get(0).lIIlIIIIl.equals("未分类"))
                            tagView.lIllIlII(0);
                        // Success clears the input and returns before setError, so the error line
                        // is reached only through a failed check.
                        text.setText("");
                        return;
                    }
                } else {
                    msg = "内容已存在！";
                }
            } else {
                msg = "内容不合法！";
            }
        } else {
            msg = "内容过长";
        }
        text.setError(msg);
    }

    @Override
    public void save() {
        // Without candidates there is no row to move to below, so saving stops here.
        if (accounts.getCount() <= 0) {
            Snackbar.make(Ssssssss().findViewById(R.id.et_name),
                    "没有可用的账户可供选择", Snackbar.LENGTH_LONG).Sssss();
            return;
        }
        EditText name = ((TextInputLayout) Ssssssss().findViewById(R.id.et_name)).getEditText();
        MaterialEditText URL = Ssssssss().findViewById(R.id.et_url);
        if (name.getText().toString().equals("")) {
            name.setError("此项不可不填");
            return;
        }
        PassportDatabaseWrapper db = MainDBHelper.getInstance(Ssssssss());
        TagView tagView = Ssssssss().findViewById(R.id.tag_group);
        // Tags are stored as a comma separated list of tag ids, "-1" when there are none
        StringBuilder str = new StringBuilder();
        // With tags ["work" id 3, "new" id -1], "work" appends 3, "new" is inserted and appends
        // its new row id, say 7, and the result is "3,7,", with a trailing comma after each id. A
        // view holding only "未分类" skips every tag and leaves the string empty, not "-1".
        if (tagView.getTags().size() == 0) {
            str.append("-1");
        } else {
            Cursor cursor = db.queryAll("tags");
            for (QQOOOOOOO_2 t : tagView.getTags()) {
                if (t.lIIlIIIIl.equals("未分类")) {
                    continue;
                }
                if (t.lIllIlII != -1) {
                    str.append(t.lIllIlII);
                }
                // Every tag that is not reserved is passed to insert, including stored ones, which
                // carry their existing id.
                Tags tags = new Tags();
                tags.name = t.lIIlIIIIl;
                tags.color = t.QQOOOOOOOOO_4;
                if (t.lIllIlII != -1) {
                    tags.id = t.lIllIlII;
                }
                long insertedId = db.tagsDao().insert(tags);
                if (t.lIllIlII == -1) {
                    str.append(insertedId);
                }
                str.append(",");
            }
            cursor.close();
        }
        String host;
        if (URL.getText().toString().length() > 0) {
            try {
                host = new URL(URL.getText().toString()).getHost();
            } catch (Exception e) {
                try {
                    host = new URL("http://" + URL.getText().toString()).getHost();
                } catch (Exception e2) {
                    // Tags inserted above stay stored when saving stops here.
                    URL.setError("无效的 URL");
                    return;
                }
            }
        } else {
            host = "";
        }
        // Moves to the row shown at the chosen spinner position so that its _id can be read.
        accounts.moveToPosition(selected);
        // Editing starts from the existing record's values, so fields not set below keep them.
        Passwords item = pass != null ? pass.toPasswords() : new Passwords();
        if (!((AppCompatCheckBox) Zzzzzzzzzzz().findViewById(R.id.cb_keep_same)).isChecked()) {
            item.alias = accounts.getInt(accounts.getColumnIndexOrThrow("_id"));
        }
        item.url = host;
        item.remark = ((MaterialEditText)
                Zzzzzzzzzzz().findViewById(R.id.et_remark)).getText().toString();
        item.tags = str.toString();
        item.name = name.getText().toString();
        // The derived key is upper-cased again and feeds the ORDER BY that the target list uses.
        item.alphabet = QQOOOOOOOOO.QQOOOOOOO.lIllIlII.lIllIlII.lIIlIIIIl_2.lIllIlII(item.name.toUpperCase(), "")
                .toUpperCase();
        item.time = new Date(System.currentTimeMillis());
        // A new record is tagged with its origin and inserted; an edited one keeps its original
        // _id so that update replaces that row.
        if (pass == null) {
            item.saved_from = "android/3.0";
            PassportApp.database.passwordsDao().insert(new Passwords[]{item});
        } else {
            item._id = pass.getId();
            PassportApp.database.passwordsDao().update(new Passwords[]{item});
        }
        // Result code 1 is set before finishing so the caller receives it.
        Ssssssss().setResult(1);
        Ssssssss().finish();
    }
}
