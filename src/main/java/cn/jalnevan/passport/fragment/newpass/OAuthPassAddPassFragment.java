/*
 * Backs a form that creates or edits a password entry which refers to another stored entry through
 * its alias id, and saves it together with its tags and URLs. onCreate picks the mode: a readable
 * "passport" argument sets editedPass and means edit mode, otherwise the form creates a new entry.
 * onViewCreated wires the alias and tag autocomplete adapters and fills the chips, name, remark
 * and URL fields from editedPass, or from an "extra_url" argument when creating. addTag turns
 * typed text into colored chips. collapse validates the form, stores the tags, then writes the
 * entry and its URL rows in one transaction and finishes the activity with result 1.
 */
package cn.jalnevan.passport.fragment.newpass;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.mcxiaoke.next.utils.StringUtils;
import common.text.core.pinyin.PinyinConverter;
import support.logging.core.Logger;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.base.showcase.BasePass;
import cn.jalnevan.passport.db.MainDBHelper;
import cn.jalnevan.passport.db.room.structures.Passwords;
import cn.jalnevan.passport.io.PassportSerializable;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputLayout;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.util.ColorUtils;
import app.util.ViewGroupHelper;
import app.page.detail.DetailPageBase;
import app.ui.newpass.listener.OAuthChipColorUpdater;
import app.ui.newpass.listener.OAuthChipTintUpdater;
import app.data.entity.Tag;
import app.data.entity.Url;

public class OAuthPassAddPassFragment extends DetailPageBase {


    @BindView(R.id.et_remark)
    public TextInputLayout et_remark;
    @BindView(R.id.et_tag)
    public TextInputLayout et_tag;
    @BindView(R.id.tag_group)
    public ChipGroup tagGroup;
    @BindView(R.id.cb_keep_same)
    public CheckBox cb_keepsame;
    @BindView(R.id.cs_oauth)
    public TextInputLayout aliasChooser;
    /**
     * Row _id of the entry picked in the alias dropdown; -1 means nothing picked yet, which
     * collapse rejects unless keep-same is checked.
     */
    public int selectedAliasId = -1;
    /**
     * Filled in onCreate from the "passport" serializable of the arguments. While it stays null the fragment works in
     * create mode.
     */
    public BasePass editedPass = null;
    @BindView(R.id.ll_urls)
    public LinearLayout ll_url;

    /**
     * Validates and saves the form; each failed check puts an error on its field and returns
     * before anything is written.
     */
    @Override
    public void collapse() {
        // The name field sits in the host activity's layout, not in this fragment's view.
        final TextInputLayout name = requireActivity().findViewById(R.id.et_name);
        name.setError(null);
        if(name.getEditText().getText().toString().equals("")){
            name.setError(getString(R.string.add_must_fill));
            return;
        }
        aliasChooser.setError(null);
        // An alias is required unless keep-same is checked; in create mode the checkbox is forced
        // off and disabled, so a new entry must pick one from the dropdown.
        if(!(cb_keepsame.isChecked() || (selectedAliasId > -1))){
            aliasChooser.setError(getString(R.string.wrong_choice));
            return;
        }

        ArrayList<URI> uris = new ArrayList<>();

        for(int i = 0; i < this.ll_url.getChildCount(); i++){
            TextInputLayout c = (TextInputLayout)ll_url.getChildAt(i);
            c.setErrorEnabled(false);
            if( c.getEditText().getText() != null && c.getEditText().getText().length() > 0){
                try{
                    uris.add(new URI(c.getEditText().getText().toString()));
                }catch (Exception e){
                    try{
                        uris.add(new URI("http://" + c.getEditText().getText().toString()));
                    }catch (Exception ee){
                        c.setError(getString(R.string.invalid_url));
                        c.setErrorEnabled(true);
                        return;
                    }

                }

            }
        }

        // Builds the tag list as row ids each followed by a comma, e.g. rows 3 and 7 give "3,7,".
        StringBuilder stringBuilder = new StringBuilder();
        // a lone "uncatalogued" chip is stored as "-1"
        if (tagGroup.getChildCount() == 1 && ((Chip)tagGroup.getChildAt(0)).getText().equals(getString(R.string.uncatalogued))) {
            stringBuilder.append("-1");
        } else {
            for(int i = 0; i < tagGroup.getChildCount(); ++i) {
                Chip v = (Chip) tagGroup.getChildAt(i);
                if (!v.getText().equals(getString(R.string.uncatalogued))) {
                    Tag tag = new Tag();
                    tag.key = v.getText().toString();

                    // The chip background carries alpha 180, so the color is rebuilt opaque: a tag
                    // color 0xFF336699 is shown as 0xB4336699 and stored again as 0xFF336699.
                    int defaultColor = v.getChipBackgroundColor().getDefaultColor();
                    tag.color = Color.rgb(Color.red(defaultColor), Color.green(defaultColor), Color.blue(defaultColor));
                    // A chip whose Tag has a positive rowId passes that id on to the insert; chips
                    // created for new names carry a null tag and are inserted without one.
                    if(v.getTag() != null && ((Tag)v.getTag()).rowId > 0)
                        tag.rowId = ((Tag)v.getTag()).rowId;
                    long rowId = PassportApp.database.getTagDao().insert(tag);
                    stringBuilder.append(rowId);
                    stringBuilder.append(",");
                }
            }
        }
        Passwords passwords;
        if(editedPass == null){
            passwords = new Passwords();
        }else{
            // Edit mode starts from the stored values, so fields this form does not set are
            // carried over unchanged.
            passwords = editedPass.toPasswords();
        }

        // With keep-same checked the alias carried over by toPasswords stays as it was.
        if(!cb_keepsame.isChecked())
            passwords.alias = selectedAliasId;
        passwords.remark = et_remark.getEditText().getText().toString();
        passwords.tags = stringBuilder.toString();
        passwords.name = name.getEditText().getText().toString();
        passwords.alphabet = PinyinConverter.toPinyin(passwords.name.toUpperCase(), "").toUpperCase();
        // an index that does not start with a letter is grouped under '#'
        if (passwords.alphabet.length() > 0 && !Character.isLetter(passwords.alphabet.charAt(0))) {
            // Only the first character changes, e.g. an index of "1PASS" becomes "#PASS".
            char[] chars = passwords.alphabet.toCharArray();
            chars[0] = '#';
            passwords.alphabet = String.valueOf(chars);
        }
        passwords.lastModifiedTime = new Date(System.currentTimeMillis());
        // Creation time and saved_from are set only on insert. An edit keeps the values carried
        // over by toPasswords. The insert's return value becomes the id the URL rows point to.
        // The writes run in one transaction, so one that throws leaves the stored entry and its
        // URLs as they were.
        PassportApp.database.getDatabase().beginTransaction();
        try {
            if(editedPass == null) {
                passwords.time = new Date(System.currentTimeMillis());
                passwords.saved_from = "android/3.2";
                passwords._id = (int) PassportApp.database.getPasswordDao().insertAndGetId(passwords);
            }else{

                passwords._id = editedPass.getId();
                // Old URL rows are removed first and the current field list is written back below,
                // so both edited and removed URLs take effect.
                PassportApp.database.getUrlDao().deleteAll(PassportApp.database.getUrlDao().findByPassId(editedPass.getId()));
                PassportApp.database.getPasswordDao().updateAll(passwords);
            }
            // Must run after the insert or update so _id is set. Each URL row refers to the entry
            // through passId.
            for(URI u : uris){
                Url urlRow = new Url();
                urlRow.url = u.toString();
                urlRow.passId = passwords._id;
                PassportApp.database.getUrlDao().insert(urlRow);
            }
            PassportApp.database.getDatabase().setTransactionSuccessful();
        } finally {
            PassportApp.database.getDatabase().endTransaction();
        }
        // Result code 1 tells the caller the entry changed; the sync is started before finish
        // closes the activity.
        getActivity().setResult(1);
        MainDBHelper.updateLastUpdateAndSync(PassportApp.database);
        getActivity().finish();
    }


    /**
     * Relies on ButterKnife having bound the fields in onCreateView and on editedPass having been
     * set in onCreate.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each tap appends an empty URL field; passing ll_url as root attaches the inflated view
        // to it directly.
        requireView().findViewById(R.id.btn_add).setOnClickListener(v -> {
            ViewGroupHelper.Companion.beginDelayedTransition(this.ll_url);
            getLayoutInflater().inflate(R.layout.view_url_field, this.ll_url);
        });

        final Cursor cursor = PassportApp.database.getPasswordDao().getAllCursor();
        if(cursor.getCount() > 0){
            // Each suggestion shows the entry's name and user; picking one writes only the name
            // into the text field through the converter below.
            final SimpleCursorAdapter simpleCursorAdapter = new SimpleCursorAdapter(requireActivity(),android.R.layout.simple_list_item_2, cursor,
                    new String[] {"name","user"}, new int[] {
                    android.R.id.text1, android.R.id.text2}, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
            simpleCursorAdapter.setCursorToStringConverter(cursor1 -> cursor1.getString(cursor1.getColumnIndexOrThrow("name")));
            // Typing filters entries by a LIKE match anywhere in the name; a null constraint
            // yields no cursor.
            simpleCursorAdapter.setFilterQueryProvider(constraint -> {
                if (constraint != null) {
                    return PassportApp.database.getPasswordDao().findByNameCursor("%" + constraint.toString() + "%");
                }
                return null;

            });
            ((AutoCompleteTextView)aliasChooser.getEditText()).setAdapter(simpleCursorAdapter);
            ((AutoCompleteTextView)aliasChooser.getEditText()).setOnItemClickListener((parent, v, position, id) -> {
                    // the position refers to the filtered suggestions shown in the dropdown
                    Cursor cursor1 = (Cursor) parent.getItemAtPosition(position);
                    // Only a dropdown pick sets selectedAliasId; typing text alone leaves the
                    // previous value in place.
                    selectedAliasId = cursor1.getInt(cursor1.getColumnIndexOrThrow("_id"));
            });
        }else{
            // With no stored entries a single placeholder row is shown and the chooser is
            // disabled.
            ArrayList<Map<String, String>> placeholderRows = new ArrayList<>();
            Map<String, String> placeholderRow = new HashMap<>();
            placeholderRow.put("title", "没有可用选项");
            placeholderRows.add(placeholderRow);
            ((AutoCompleteTextView)aliasChooser.getEditText()).setAdapter(new SimpleAdapter(getActivity(),placeholderRows, android.R.layout.simple_list_item_1,
                    new String[] {"title"}, new int[] {android.R.id.text1}));
            aliasChooser.setEnabled(false);
        }
        // Tag suggestions come from the tags table; the filter query substitutes a fixed text when
        // a description is empty.
        final SimpleCursorAdapter simpleCursorAdapter = new SimpleCursorAdapter(requireActivity(),android.R.layout.simple_list_item_1, PassportApp.database.queryTable("tags"),
                new String[] {"name"}, new int[] {
                android.R.id.text1}, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        simpleCursorAdapter.setCursorToStringConverter(cursor1 -> cursor1.getString(cursor1.getColumnIndexOrThrow("name")));
        simpleCursorAdapter.setFilterQueryProvider(constraint -> {
            if (constraint != null) {
                return PassportApp.database.getReadableDatabase().query("SELECT `_id`, `name`, CASE WHEN LENGTH(`description`) > 0 THEN `description` ELSE '没有描述' END AS `description` FROM tags WHERE name like ?", new Object[] {"%" + constraint.toString() + "%"});
            }
            return null;

        });
        ((AutoCompleteTextView)et_tag.getEditText()).setAdapter(simpleCursorAdapter);

        // Hiding the chooser while keep-same is checked matches collapse, which then leaves the
        // alias untouched.
        cb_keepsame.setOnCheckedChangeListener((buttonView, isChecked) -> aliasChooser.setVisibility(isChecked? View.GONE : View.VISIBLE));
        view.findViewById(R.id.tv_what_is_oauth).setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://go.example/what-is-oauth"))));

        // Create mode: keep-same cannot apply to a new entry, so it is cleared and locked; a
        // non-empty extra_url argument pre-fills one URL field.
        if(editedPass == null){
            cb_keepsame.setChecked(false);
            cb_keepsame.setEnabled(false);
            String url = getArguments().getString("extra_url", "");
            if (StringUtils.isNotEmpty(url)){
                TextInputLayout c = (TextInputLayout) this.getLayoutInflater().inflate(R.layout.view_url_field, this.ll_url, false);
                c.getEditText().setText(url);
                this.ll_url.addView(c);
            }
        }else {
            // Edit mode rebuilds one chip per stored tag: text and close icon are white on dark
            // colors and black otherwise, background and stroke take alpha 180 and 200.
            for(Tag tag : editedPass.getTags()){
                int c = ColorUtils.isDarkColor(Color.red(tag.color), Color.green(tag.color), Color.blue(tag.color)) ? Color.WHITE : Color.BLACK;
                Chip v = new Chip(requireContext());
                v.setText(tag.key);
                v.setTextColor(c);
                v.setCloseIconTint(ColorStateList.valueOf(c));
                v.setChipBackgroundColor(ColorStateList.valueOf(Color.argb(180, Color.red(tag.color), Color.green(tag.color), Color.blue(tag.color))));
                v.setChipStrokeWidth(5f);
                // The uncatalogued chip gets no close icon and no listeners, so it cannot be
                // removed or recolored by hand.
                v.setCloseIconVisible(!tag.key.equals(getString(R.string.uncatalogued)));
                // The Tag object kept on the chip carries its rowId through to collapse.
                v.setTag(tag);
                Logger.info("Loaded tag with id %d(%d)", tag.rowId, ((Tag)v.getTag()).rowId);
                v.setChipStrokeColor(ColorStateList.valueOf(Color.argb(200, Color.red(tag.color), Color.green(tag.color), Color.blue(tag.color))));
                if(!tag.key.equals(getString(R.string.uncatalogued))) {
                    v.setOnCloseIconClickListener(v1 -> {
                        ((ChipGroup) v1.getParent()).removeView(v1);
                    });

                    // Tapping a chip opens a preset-only picker without alpha, seeded with the
                    // opaque current color; the choice goes to OAuthChipTintUpdater together with
                    // this chip.
                    v.setOnClickListener(view12 -> {
                        int defaultColor = v.getChipBackgroundColor().getDefaultColor();
                        ColorPickerDialog.Builder builder = ColorPickerDialog.newBuilder();
                        builder.setColor(Color.rgb(Color.red(defaultColor), Color.green(defaultColor), Color.blue(defaultColor)));
                        builder.setShowAlphaSlider(false);
                        builder.setAllowCustom(false);
                        ColorPickerDialog colorPickerDialog = builder.create();
                        colorPickerDialog.setColorPickerDialogListener(new OAuthChipTintUpdater(this, v));
                        colorPickerDialog.show(requireActivity().getSupportFragmentManager(), "color-picker-dialog");
                    });
                }
                tagGroup.addView(v);
            }
            // Name and remark come from the stored entry, and one URL field is added per stored
            // URL row.
            TextInputLayout name = getActivity().findViewById(R.id.et_name);
            name.getEditText().setText(editedPass.getName());
            et_remark.getEditText().setText(editedPass.getRemark());

            for(Url urlRow : PassportApp.database.getUrlDao().findByPassId(editedPass.getId())){
                TextInputLayout c = (TextInputLayout) this.getLayoutInflater().inflate(R.layout.view_url_field, this.ll_url, false);
                c.getEditText().setText(urlRow.url);
                this.ll_url.addView(c);
            }
        }

        requireView().findViewById(R.id.btn_newTag).setOnClickListener(view1 -> addTag());
    }

    /**
     * Turns the tag text into a chip and returns true, or sets an error on the field and returns
     * false. Checks run in order: more than five characters, empty or the uncatalogued label,
     * already a chip, contains a space. Example: "abcdef" fails on length, "a b" on the space.
     */
    public boolean addTag(){
        String title = et_tag.getEditText().getText().toString();
        et_tag.setErrorEnabled(false);
        if(title.length() > 5){
            et_tag.setError(getString(R.string.content_too_long));
            et_tag.setErrorEnabled(true);
            return false;
        }
        boolean exists = false;
        for(int i = 0; i < tagGroup.getChildCount(); i++){
            Chip childAt = (Chip) tagGroup.getChildAt(i);
            if(childAt.getText().equals(title)){
                exists = true;
                break;
            }
        }
        if(title.equals("") || title.equals(getString(R.string.uncatalogued))){
            et_tag.setError(getString(R.string.tag_invalid));
            et_tag.setErrorEnabled(true);
            return false;
        }
        if(exists){
            et_tag.setError(getString(R.string.tag_added));
            et_tag.setErrorEnabled(true);
            return false;
        }
        if(title.contains(" ")){
            et_tag.setError(getString(R.string.tag_cannot_contain_space));
            et_tag.setErrorEnabled(true);
            return false;
        }

        final Chip v = new Chip(requireContext());

        // A known name reuses its stored color and Tag, so collapse can pass its rowId on; an
        // unknown name gets a random color and a null tag.
        Tag entry = PassportApp.database.getTagDao().findFirstByName(title);
        int defaultColor;
        if(entry != null){
            defaultColor = entry.color;
        }else{
            defaultColor = ColorUtils.randomColor();
        }


        int c = ColorUtils.isDarkColor(Color.red(defaultColor), Color.green(defaultColor), Color.blue(defaultColor)) ? Color.WHITE : Color.BLACK;
        v.setTextColor(c);
        v.setCloseIconTint(ColorStateList.valueOf(c));
        v.setChipBackgroundColor(ColorStateList.valueOf(Color.argb(180, Color.red(defaultColor), Color.green(defaultColor), Color.blue(defaultColor))));
        v.setChipStrokeWidth(5f);
        v.setCloseIconVisible(true);
        v.setTag(entry);
        v.setText(title);
        v.setOnCloseIconClickListener(v1 -> ((ChipGroup)v1.getParent()).removeView(v1));
        v.setChipStrokeColor(ColorStateList.valueOf(Color.argb(200, Color.red(defaultColor), Color.green(defaultColor), Color.blue(defaultColor))));
        // Same picker as for loaded chips, but the chosen color goes to OAuthChipColorUpdater.
        v.setOnClickListener(view -> {
            int defaultColor1 = v.getChipBackgroundColor().getDefaultColor();
            ColorPickerDialog.Builder builder = ColorPickerDialog.newBuilder();
            builder.setColor(Color.rgb(Color.red(defaultColor1), Color.green(defaultColor1), Color.blue(defaultColor1)));
            builder.setShowAlphaSlider(false);
            builder.setAllowCustom(false);
            ColorPickerDialog colorPickerDialog = builder.create();
            colorPickerDialog.setColorPickerDialogListener(new OAuthChipColorUpdater(this, v));
            colorPickerDialog.show(requireActivity().getSupportFragmentManager(), "color-picker-dialog");
        });

        tagGroup.addView(v);
        // The uncatalogued placeholder is dropped once a real tag exists: [uncatalogued] plus
        // "work" gives [uncatalogued, work], then [work].
        if (((Chip)tagGroup.getChildAt(0)).getText().equals(getString(R.string.uncatalogued))) {
            tagGroup.removeViewAt(0);
        }
        // Clears the input so the next tag can be typed.
        et_tag.getEditText().setText("");
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_oauth, container, false);
        // Fills the @BindView fields from this view; onViewCreated and the later handlers use them
        // afterwards.
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Any failure while reading, including missing arguments or a missing key, is swallowed and leaves
     * editedPass null, i.e. create mode.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            editedPass = ((PassportSerializable) getArguments().getSerializable("passport")).getPass();
        }catch (Exception ignored){

        }

    }
}
