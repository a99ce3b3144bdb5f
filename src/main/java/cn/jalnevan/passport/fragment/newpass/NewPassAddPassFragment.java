/*
 * Builds and saves the edit page for one password entry. With no pass argument it creates a new
 * row; with a PasswordPass it loads that entry's name, user, password, remark, HOTP secret, tags
 * and URLs into the fields and later overwrites it. onCreate reads the argument, and onViewCreated
 * wires the tag autocomplete and the generator buttons, then calls initViews, which fills the
 * fields, builds tag chips and starts a background scan of known usernames that feeds the spinner
 * through UsernameAdapter. collapse validates the form, turns the URL fields and chips into a URI
 * list and a tag-id string, and writes them through insertPassword or updatePassword inside one
 * database transaction. addTag is shared by the add-tag button and collapse, so a tag still typed
 * in the field is committed on save.
 */
package cn.jalnevan.passport.fragment.newpass;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.mcxiaoke.next.utils.StringUtils;
import common.text.core.pinyin.PinyinConverter;
import support.logging.core.Logger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.base.showcase.BasePass;
import cn.jalnevan.passport.data.pass.PasswordPass;
import cn.jalnevan.passport.db.MainDBHelper;
import cn.jalnevan.passport.db.room.structures.Passwords;
import cn.jalnevan.passport.io.PassportSerializable;
import cn.jalnevan.passport.ui.activities.BarcodeScanActivity;
import cn.jalnevan.passport.ui.dialogs.PasswordGenerateDialog;
import cn.jalnevan.passport.widget.HotpView;
import cn.jalnevan.passport.widget.IconTextView;

import com.github.javafaker.Faker;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputLayout;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.util.ViewGroupHelper;
import app.util.ColorUtils;
import app.page.detail.DetailPageBase;
import app.ui.newpass.listener.NewPassChipColorUpdater;
import app.ui.newpass.listener.NewPassChipTintUpdater;
import app.ui.newpass.listener.NewPassGeneratedPasswordListener;
import app.data.entity.Url;
import app.data.entity.Tag;

public class NewPassAddPassFragment extends DetailPageBase {
    /**
     * Backing list for UsernameAdapter. It starts as a single loading entry; the background task
     * in initViews replaces it, with the add/change-username header always at position 0.
     */
    public ArrayList<String> usernames;
    @BindView(R.id.et_hotp)
    public TextInputLayout et_hotp;
    @BindView(R.id.hotp_view)
    public HotpView hotpView;
    @BindView(R.id.tag_group)
    public ChipGroup tagGroup;
    @BindView(R.id.et_tag)
    public TextInputLayout et_tag;
    @BindView(R.id.ll_urls)
    public LinearLayout ll_url;
    @BindView(R.id.et_pw)
    public TextInputLayout et_pw;
    @BindView(R.id.et_user)
    public TextInputLayout et_user;
    @BindView(R.id.et_remark)
    public TextInputLayout et_remark;
    /**
     * Looked up in the hosting activity's views, not the fragment's, in initViews; collapse and
     * both save methods read the entry name from it.
     */
    public TextInputLayout nameLayout;
    /**
     * Entry being edited, or null for a new one; collapse picks insert or update from this, and
     * initViews picks load or prefill.
     */
    public BasePass pass = null;
    /**
     * Tag rows behind the autocomplete adapter; opened in onViewCreated and closed in
     * onDestroyView.
     */
    public Cursor tagCursor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_new, container, false);
        // ButterKnife fills the @BindView fields from this view, so they are usable only after
        // this call, that is from onViewCreated on.
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // Runs before super.onCreate. Missing arguments or a value of another type throws, the
            // exception is swallowed, and pass stays null, which puts the page in new-entry mode.
            pass = ((PassportSerializable) getArguments().getSerializable("passport")).getPass();
        } catch (Exception ignored) {
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only password entries can be edited here. Any other pass type shows a toast and finishes
        // the activity before the cursor or any listener is set up, so onDestroyView then finds
        // tagCursor null.
        if (pass != null && !(pass instanceof PasswordPass)) {
            Toast.makeText(requireContext(), "不支持的编辑类型", Toast.LENGTH_LONG).show();
            requireActivity().finish();
            return;
        }
        tagCursor = PassportApp.database.queryTable("tags");
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(
                requireActivity(), android.R.layout.simple_list_item_1, tagCursor,
                new String[]{"name"},
                new int[]{
                        android.R.id.text1,
                }, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        // Picking a suggestion puts the tag's name column into the field instead of the cursor's
        // default string form.
        adapter.setCursorToStringConverter(cursor -> cursor.getString(cursor.getColumnIndexOrThrow("name")));
        // A null constraint gives the adapter a null cursor. Typing "wo" queries with the pattern
        // "%wo%", which matches every tag whose name contains it; an empty description comes back
        // as placeholder text.
        adapter.setFilterQueryProvider(charSequence -> {
            if (charSequence == null) return null;
            // the input goes in as a parameter of the LIKE pattern
            return PassportApp.database.getReadableDatabase().query("SELECT `_id`, `name`, CASE WHEN LENGTH(`description`) > 0 THEN `description` ELSE '没有描述' END AS `description` FROM tags WHERE name like ?", new Object[]{"%" + charSequence.toString() + "%"});
        });
        ((AutoCompleteTextView) et_tag.getEditText()).setAdapter(adapter);
        view.findViewById(R.id.tv_have_i_been_pwned).setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://go.links.example/SKDzo4"))));
        view.findViewById(R.id.btn_user_gen).setOnClickListener(v -> {
            // Random username made of three Faker parts joined with no separator; the helper text
            // marks the field as changed.
            Faker faker = new Faker();
            et_user.getEditText().setText(faker.superhero().prefix() + faker.name().firstName() + faker.address().buildingNumber());
            et_user.setHelperText(getString(R.string.updated));
        });
        view.findViewById(R.id.btn_password_gen).setOnClickListener(v -> {
            // The generated password reaches NewPassGeneratedPasswordListener, which gets this
            // fragment and the root view; showing it with the child fragment manager ties the
            // dialog to this fragment.
            PasswordGenerateDialog passwordGenerateDialog = new PasswordGenerateDialog();
            passwordGenerateDialog.setShareView(requireView());
            passwordGenerateDialog.setCallback(new NewPassGeneratedPasswordListener(this, view));
            passwordGenerateDialog.show(getChildFragmentManager(), "password generator");
        });
        // initViews needs the bound views and requireView, so it runs after all the wiring above.
        initViews();
    }

    @Override
    public void onDestroyView() {
        // Null when onViewCreated returned early for an unsupported pass type.
        if (tagCursor != null) {
            tagCursor.close();
        }
        super.onDestroyView();
    }

    /**
     * Sets up every field: the URL and tag buttons, the HOTP preview, the username spinner, then
     * either the edited entry's stored values or the prefill arguments, and finally the background
     * username scan.
     */
    @SuppressLint("StaticFieldLeak")
    public final void initViews() {
        nameLayout = requireActivity().findViewById(R.id.et_name);
        // Adds one more empty URL field.
        requireView().findViewById(R.id.btn_add).setOnClickListener(v -> {
            // Each tap inflates one more empty URL field straight into ll_url, with an animated
            // layout change.
            ViewGroupHelper.Companion.beginDelayedTransition(ll_url);
            getLayoutInflater().inflate(R.layout.view_url_field, ll_url);
        });
        requireActivity().findViewById(R.id.btn_newTag).setOnClickListener(v -> addTag());
        requireActivity().findViewById(R.id.btn_toggleVisible).setOnClickListener(v -> togglePasswordVisible());
        // Request code 0 routes the scanner's result to onActivityResult.
        requireActivity().findViewById(R.id.btn_scan_barcode_hotp).setOnClickListener(v -> startActivityForResult(new Intent(getActivity(), BarcodeScanActivity.class), 0));
        // The secret shows as plain text while the field has focus and is masked as a password
        // when it loses it.
        et_hotp.setOnFocusChangeListener((view, hasFocus) -> et_hotp.getEditText().setInputType(hasFocus ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        et_hotp.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A secret that showSecret rejects hides the preview and leaves an error on the
                // field, which collapse() checks before saving; an accepted or cleared one clears the error.
                if (StringUtils.isEmpty(s.toString())) {
                    hotpView.setVisibility(View.GONE);
                    et_hotp.setErrorEnabled(false);
                } else {
                    hotpView.setVisibility(View.VISIBLE);
                    try {
                        hotpView.showSecret(s.toString());
                        et_hotp.setErrorEnabled(false);
                    } catch (Exception e) {
                        et_hotp.setError("无效密钥");
                        et_hotp.setErrorEnabled(true);
                        hotpView.setVisibility(View.GONE);
                    }
                }
            }
        });
        AppCompatSpinner spinner = requireActivity().findViewById(R.id.spin);
        usernames = new ArrayList<>();
        usernames.add(getString(R.string.loading));
        // The adapter reads usernames live, so the task below only has to refill that list and
        // notify it.
        UsernameAdapter adapter = new UsernameAdapter();
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the header entry: it restores the user field from the "extra_un"
                // argument or from the edited entry, then shows the field. Any other position
                // hides the field and copies the chosen known name into it, so saving reads
                // et_user in both cases.
                if (i == 0) {
                    String userName_new = getArguments().getString("extra_un", null);
                    if (userName_new != null) {
                        et_user.getEditText().setText(userName_new);
                    } else if (pass != null) {
                        et_user.getEditText().setText(pass.getUserName());
                    }
                    ((View) et_user.getParent()).setVisibility(View.VISIBLE);
                } else {
                    ((View) et_user.getParent()).setVisibility(View.GONE);
                    et_user.getEditText().setText(usernames.get(i));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Disabled until the background task has filled usernames; onPostExecute enables it unless
        // the "disable_user" preference is true.
        spinner.setEnabled(false);
        if (pass != null) {
            // One chip per stored tag, styled the same way addTag styles new ones.
            for (Tag tagEntry : pass.getTags()) {
                // White text on dark tag colours and black on light ones, decided by
                // ColorUtils.isDarkColor on the RGB parts.
                int textColor = Color.WHITE;
                if (!ColorUtils.isDarkColor(Color.red(tagEntry.color), Color.green(tagEntry.color), Color.blue(tagEntry.color))) {
                    textColor = Color.BLACK;
                }
                Chip tagChip = new Chip(requireContext());
                tagChip.setText(tagEntry.key);
                tagChip.setTextColor(textColor);
                tagChip.setCloseIconTint(ColorStateList.valueOf(textColor));
                // The background uses alpha 180 and the stroke alpha 200 over the same RGB;
                // collapse strips the alpha off again before storing the colour.
                tagChip.setChipBackgroundColor(ColorStateList.valueOf(Color.argb(180, Color.red(tagEntry.color), Color.green(tagEntry.color), Color.blue(tagEntry.color))));
                tagChip.setChipStrokeWidth(5);
                // The uncatalogued chip gets no close icon and none of the listeners below, so it
                // can be neither removed nor recoloured.
                tagChip.setCloseIconVisible(!tagEntry.key.equals(getString(R.string.uncatalogued)));
                // The chip keeps its Tag so collapse() can reuse the rowId.
                tagChip.setTag(tagEntry);
                Logger.info("Loaded tag with id %d(%d)", tagEntry.rowId, ((Tag) tagChip.getTag()).rowId);
                tagChip.setChipStrokeColor(ColorStateList.valueOf(Color.argb(200, Color.red(tagEntry.color), Color.green(tagEntry.color), Color.blue(tagEntry.color))));
                if (!tagEntry.key.equals(getString(R.string.uncatalogued))) {
                    tagChip.setOnCloseIconClickListener(view -> ((ChipGroup) view.getParent()).removeView(view));
                    // A tap opens a preset-only picker with no alpha slider, seeded with the chip
                    // colour minus its alpha; NewPassChipTintUpdater receives the choice.
                    tagChip.setOnClickListener(view -> {
                        int colorFull = tagChip.getChipBackgroundColor().getDefaultColor();
                        ColorPickerDialog.Builder pickerBuilder = ColorPickerDialog.newBuilder();
                        pickerBuilder.setColor(Color.rgb(Color.red(colorFull), Color.green(colorFull), Color.blue(colorFull)));
                        pickerBuilder.setShowAlphaSlider(false);
                        pickerBuilder.setAllowCustom(false);
                        ColorPickerDialog picker = pickerBuilder.create();
                        picker.setColorPickerDialogListener(new NewPassChipTintUpdater(this, tagChip));
                        picker.show(requireActivity().getSupportFragmentManager(), "color-picker-dialog");
                    });
                }
                tagGroup.addView(tagChip);
            }

            // Field loading has its own try: a failure logs and toasts but leaves the page open
            // with the chips and whatever fields were already filled.
            try {
                nameLayout.getEditText().setText(pass.getName());
                List<Url> urlRows = PassportApp.database.getUrlDao().findByPassId(pass.getId());
                for (Url urlEntry : urlRows) {
                    // Inflated unattached and then added, so the cast gets the field itself; with
                    // attachment, inflate would return ll_url.
                    TextInputLayout et_url = (TextInputLayout) getLayoutInflater().inflate(R.layout.view_url_field, ll_url, false);
                    et_url.getEditText().setText(urlEntry.url);
                    ll_url.addView(et_url);
                }
                et_remark.getEditText().setText(pass.getRemark());
                // The cast holds because onViewCreated already rejected every other pass type.
                et_pw.getEditText().setText(((PasswordPass) pass).getDecryptedPassword());
                String hotp = pass.getDecryptedHotp();
                // A null or empty stored secret leaves the field empty, which the TextWatcher
                // treats as having no HOTP.
                et_hotp.getEditText().setText(StringUtils.isEmpty(hotp) ? "" : hotp);
            } catch (Exception e) {
                Logger.error(e, "出现一个问题，无法编辑此项目");
                Toast.makeText(getActivity(), "出现一个问题，无法编辑此项目", Toast.LENGTH_LONG).show();
            }
        } else {
            String url = getArguments().getString("extra_url", "");
            // New entry: a non-empty "extra_url" argument prefills one URL field.
            if (StringUtils.isNotEmpty(url)) {
                TextInputLayout et_url = (TextInputLayout) getLayoutInflater().inflate(R.layout.view_url_field, ll_url, false);
                et_url.getEditText().setText(url);
                ll_url.addView(et_url);
            }
        }
        String passwordName = getArguments().getString("extra_pn", null);
        // With an "extra_pn" argument, user and password come from "extra_un" and "extra_pw",
        // keeping the current text when either is missing, and one more URL field gets
        // "extra_url". When editing, the password helper text marks the password as replaced.
        if (passwordName != null) {
            try {
                et_user.getEditText().setText(getArguments().getString("extra_un", et_user.getEditText().getText().toString()));
                et_pw.getEditText().setText(getArguments().getString("extra_pw", et_pw.getEditText().getText().toString()));
                if (pass != null)
                    et_pw.setHelperText("✓ 密码已更新");
                TextInputLayout et_url = (TextInputLayout) getLayoutInflater().inflate(R.layout.view_url_field, ll_url, false);
                et_url.getEditText().setText(getArguments().getString("extra_url"));
                ll_url.addView(et_url);
            } catch (Exception ignored) {
            }
        }
        // Collects distinct usernames off the UI thread and publishes them to the spinner on the
        // UI thread.
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Integer, Exception> listUpdateTask = new AsyncTask<Void, Integer, Exception>() {
            // Filled off the UI thread and handed to the adapter's list in onPostExecute.
            final ArrayList<String> names = new ArrayList<>();

            @Override
            public void onPostExecute(Exception e) {
                super.onPostExecute(e);
                // The fragment may be detached by the time the task ends; the results are then
                // dropped.
                if (getActivity() != null) {
                    if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("disable_user", false))
                        spinner.setEnabled(true);
                    // The list is refilled in place because the adapter keeps reading this same
                    // object.
                    usernames.clear();
                    usernames.addAll(names);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public Exception doInBackground(Void... voids) {
                // Header entry first, worded for changing a username when editing and for adding
                // one otherwise.
                names.add(pass != null ? getString(R.string.change_username) : getString(R.string.add_new_username));
                Cursor cursor = PassportApp.database.getPasswordDao().getAllRows();
                cursor.moveToFirst();
                try {
                    do {
                        String un = cursor.getString(cursor.getColumnIndexOrThrow("user"));
                        // Duplicates and empty names are skipped: rows with "a", "a" and "" add
                        // only "a".
                        if (!names.contains(un) && StringUtils.isNotEmpty(un)) {
                            names.add(un);
                        }
                    } while (cursor.moveToNext());
                } catch (Exception e) {
                    // The exception goes to onPostExecute, which still publishes whatever names
                    // were collected before it.
                    return e;
                }
                cursor.close();
                return null;
            }
        };
        listUpdateTask.execute();
    }

    @Override
    public void collapse() {
        // Errors left by an earlier attempt are cleared, so each save attempt shows only its own
        // first failure.
        nameLayout.setErrorEnabled(false);
        et_user.setErrorEnabled(false);
        et_pw.setErrorEnabled(false);
        // Checks stop at the first failure and leave its error on that field: name, then password,
        // then pending tag text, then HOTP secret, then each URL.
        if (nameLayout.getEditText().getText().toString().equals("")) {
            nameLayout.setError(getString(R.string.add_must_fill));
            nameLayout.setErrorEnabled(true);
            return;
        }
        if (et_pw.getEditText().getText().toString().equals("")) {
            et_pw.setError(getString(R.string.add_must_fill));
            et_pw.setErrorEnabled(true);
            return;
        }
        // Tag text that was typed but not added is committed as a chip; if addTag rejects it, the
        // error sits on the tag field and nothing is saved.
        if (et_tag.getEditText().getText().length() > 0 && !addTag())
            return;
        // Set by the TextWatcher when showSecret rejects the secret, or by onActivityResult for an
        // unusable barcode.
        if (et_hotp.getError() != null)
            return;
        List<URI> urls = new ArrayList<>();
        // Empty URL fields are skipped; each field's old error is cleared whether it is empty or
        // not.
        for (int i = 0; i < ll_url.getChildCount(); i++) {
            TextInputLayout et_url = (TextInputLayout) ll_url.getChildAt(i);
            et_url.setErrorEnabled(false);
            if (et_url.getEditText().getText() == null
                    || (et_url.getEditText().getText().length() <= 0)) continue;
            try {
                urls.add(new URI(et_url.getEditText().getText().toString()));
            } catch (Exception e) {
                try {
                    urls.add(new URI("http://" + et_url.getEditText().getText().toString()));
                } catch (Exception ex) {
                    et_url.setError(getString(R.string.invalid_url));
                    et_url.setErrorEnabled(true);
                    return;
                }
            }
        }
        StringBuilder tags = new StringBuilder();
        // When the only chip is the uncatalogued one the tag string is "-1". Otherwise each other
        // chip's tag goes through the tag DAO's insert and its returned value is appended with a
        // trailing comma, giving for example "3,7,". With no chips at all the string stays empty.
        if (tagGroup.getChildCount() == 1 && ((Chip) tagGroup.getChildAt(0)).getText().equals(getString(R.string.uncatalogued))) {
            tags.append("-1");
        } else
            for (int i = 0; i < tagGroup.getChildCount(); i++) {
                Chip tagChip = (Chip) tagGroup.getChildAt(i);
                if (!tagChip.getText().equals(getString(R.string.uncatalogued))) {
                    Tag tag = new Tag();
                    tag.key = tagChip.getText().toString();
                    int colorFull = tagChip.getChipBackgroundColor().getDefaultColor();
                    // Drops the display alpha and stores the opaque RGB colour.
                    tag.color = Color.rgb(Color.red(colorFull), Color.green(colorFull), Color.blue(colorFull));
                    // Chips built from stored tags, or from a name addTag found in the database,
                    // carry a Tag; a positive rowId is copied onto the inserted tag, while new
                    // names go in without one.
                    if (tagChip.getTag() != null && ((Tag) tagChip.getTag()).rowId > 0)
                        tag.rowId = ((Tag) tagChip.getTag()).rowId;
                    tags.append(PassportApp.database.getTagDao().insert(tag));
                    tags.append(",");
                }
            }
        // The writes run in one transaction: a failed one has shown its toast, is rolled back
        // (old URL rows included) and the page stays open.
        PassportApp.database.getDatabase().beginTransaction();
        try {
            if (pass == null) {
                if (!insertPassword(urls, tags.toString())) return;
            } else {
                // Old URL rows are deleted here and updatePassword inserts the current set, both
                // inside the same transaction.
                PassportApp.database.getUrlDao().deleteAll(PassportApp.database.getUrlDao().findByPassId(pass.getId()));
                if (!updatePassword(pass.toPasswords(), urls, tags.toString())) return;
            }
            PassportApp.database.getDatabase().setTransactionSuccessful();
        } finally {
            PassportApp.database.getDatabase().endTransaction();
        }
        // Result code 1 is set only on this success path.
        requireActivity().setResult(1);
        MainDBHelper.updateLastUpdateAndSync(PassportApp.database);
        requireActivity().finish();
    }

    public final boolean addTag() {
        // Checks run in order: longer than 5 characters, empty or the uncatalogued name, already
        // present as a chip, then containing a space. Each one sets an error on the field and
        // returns false. "work" passes all of them, while "a b" passes the first three and fails
        // only on the space.
        String checking = et_tag.getEditText().getText().toString();
        int tagColor;
        et_tag.setErrorEnabled(false);
        if (checking.length() > 5) {
            et_tag.setError(getString(R.string.content_too_long));
            et_tag.setErrorEnabled(true);
            return false;
        }
        boolean exist = false;
        for (int i = 0; i < tagGroup.getChildCount(); i++) {
            if (((Chip) tagGroup.getChildAt(i)).getText().equals(checking)) exist = true;
        }
        if (checking.equals("") || checking.equals(getString(R.string.uncatalogued))) {
            et_tag.setError(getString(R.string.tag_invalid));
            et_tag.setErrorEnabled(true);
            return false;
        } else {
            if (exist) {
                et_tag.setError(getString(R.string.tag_added));
                et_tag.setErrorEnabled(true);
                return false;
            } else {
                if (checking.contains(" ")) {
                    et_tag.setError(getString(R.string.tag_cannot_contain_space));
                    et_tag.setErrorEnabled(true);
                    return false;
                }
                // A name that already exists reuses its stored colour and Tag, rowId included; a
                // new name gets a random colour and a null chip tag, which collapse treats as a
                // new tag.
                Tag tagEntry = PassportApp.database.getTagDao().findFirstByName(checking);
                if (tagEntry != null) {
                    tagColor = tagEntry.color;
                } else {
                    tagColor = ColorUtils.randomColor();
                }
                int textColor = Color.WHITE;
                if (!ColorUtils.isDarkColor(Color.red(tagColor), Color.green(tagColor), Color.blue(tagColor))) {
                    textColor = Color.BLACK;
                }
                Chip tagChip = new Chip(requireContext());
                tagChip.setTextColor(textColor);
                tagChip.setCloseIconTint(ColorStateList.valueOf(textColor));
                tagChip.setChipBackgroundColor(ColorStateList.valueOf(Color.argb(180, Color.red(tagColor), Color.green(tagColor), Color.blue(tagColor))));
                tagChip.setChipStrokeWidth(5);
                tagChip.setCloseIconVisible(true);
                tagChip.setTag(tagEntry);
                tagChip.setText(checking);
                tagChip.setOnCloseIconClickListener(view -> ((ChipGroup) view.getParent()).removeView(view));
                tagChip.setChipStrokeColor(ColorStateList.valueOf(Color.argb(200, Color.red(tagColor), Color.green(tagColor), Color.blue(tagColor))));
                // Same preset-only picker as for loaded chips, but the choice goes to
                // NewPassChipColorUpdater.
                tagChip.setOnClickListener(view -> {
                    int colorFull = tagChip.getChipBackgroundColor().getDefaultColor();
                    ColorPickerDialog.Builder pickerBuilder = ColorPickerDialog.newBuilder();
                    pickerBuilder.setColor(Color.rgb(Color.red(colorFull), Color.green(colorFull), Color.blue(colorFull)));
                    pickerBuilder.setShowAlphaSlider(false);
                    pickerBuilder.setAllowCustom(false);
                    ColorPickerDialog picker = pickerBuilder.create();
                    picker.setColorPickerDialogListener(new NewPassChipColorUpdater(this, tagChip));
                    picker.show(requireActivity().getSupportFragmentManager(), "color-picker-dialog");
                });
                tagGroup.addView(tagChip);
                // Once a real tag is added, the uncatalogued placeholder chip at index 0 is
                // removed.
                if (((Chip) tagGroup.getChildAt(0)).getText().equals(getString(R.string.uncatalogued)))
                    tagGroup.removeViewAt(0);
                // Clearing the field keeps collapse's pending-text check from adding the same tag
                // again.
                et_tag.getEditText().setText("");
                return true;
            }
        }
    }

    public final void togglePasswordVisible() {
        TextInputLayout et = requireActivity().findViewById(R.id.et_pw);
        int inputType = et.getEditText().getInputType();
        // The test holds when every password-variation bit is set. With TYPE_CLASS_TEXT 0x01 and
        // TYPE_TEXT_VARIATION_PASSWORD 0x80, 0x81 switches to 0x01 (visible) and 0x01 switches to
        // 0x81 (masked).
        et.getEditText().setInputType((inputType == (inputType | InputType.TYPE_TEXT_VARIATION_PASSWORD)) ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        IconTextView resetBtn = requireActivity().findViewById(R.id.btn_toggleVisible);
        // The label names the next action: a masked field shows the show-password text.
        resetBtn.setText(getString((et.getEditText().getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD ? R.string.show_password : R.string.hide_password));
    }

    /**
     * On any exception it toasts the message and returns false, which makes collapse leave the
     * transaction unmarked so it rolls back.
     */
    public final boolean insertPassword(List<URI> urls, String tags) {
        try {
            Passwords p = new Passwords();
            p.name = nameLayout.getEditText().getText().toString();
            p.remark = et_remark.getEditText().getText().toString();
            p.user = et_user.getEditText().getText().toString();
            p.pw = et_pw.getEditText().getText().toString();
            p.saved_from = "android/3.2";
            // Creation and last-modified times both come from the clock at insert.
            p.time = new Date(System.currentTimeMillis());
            p.lastModifiedTime = new Date(System.currentTimeMillis());
            p.tags = tags;
            // Sort key: pinyin of the uppercased name, uppercased again, with a non-letter first
            // character replaced by '#', so "1PASS" becomes "#PASS". collapse has already rejected
            // an empty name.
            p.alphabet = PinyinConverter.toPinyin(p.name.toUpperCase(), "").toUpperCase();
            if (p.alphabet.length() > 0 && !Character.isLetter(p.alphabet.charAt(0))) {
                char[] chars = p.alphabet.toCharArray();
                chars[0] = '#';
                p.alphabet = String.valueOf(chars);
            }
            // An empty secret is stored as null.
            p.hotp = (StringUtils.isEmpty(et_hotp.getEditText().getText().toString()) ? null : et_hotp.getEditText().getText().toString());
            long id = PassportApp.database.getPasswordDao().insertAndGetId(p);
            for (URI url : urls) {
                Url urlRow = new Url();
                urlRow.url = url.toString();
                // The new row id is narrowed to int for the URL rows.
                urlRow.passId = (int) id;
                PassportApp.database.getUrlDao().insert(urlRow);
            }
            MainDBHelper.updateLastUpdateAndSync(PassportApp.database);
            return true;
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * p comes from pass.toPasswords(). Fields not assigned here, creation time among them, are
     * written back as p holds them, and failures toast, log and return false like insertPassword.
     */
    public final boolean updatePassword(Passwords p, List<URI> urls, String tags) {
        try {
            p.name = nameLayout.getEditText().getText().toString();
            p.remark = et_remark.getEditText().getText().toString();
            p.user = et_user.getEditText().getText().toString();
            p.alphabet = PinyinConverter.toPinyin(p.name.toUpperCase(), "").toUpperCase();
            if (p.alphabet.length() > 0 && !Character.isLetter(p.alphabet.charAt(0))) {
                char[] chars = p.alphabet.toCharArray();
                chars[0] = '#';
                p.alphabet = String.valueOf(chars);
            }
            p.pw = et_pw.getEditText().getText().toString();
            p.tags = tags;
            p.hotp = (StringUtils.isEmpty(et_hotp.getEditText().getText().toString()) ? null : et_hotp.getEditText().getText().toString());
            p.lastModifiedTime = new Date(System.currentTimeMillis());
            PassportApp.database.getPasswordDao().updateAll(p);
            for (URI url : urls) {
                Url urlRow = new Url();
                urlRow.url = url.toString();
                // URL rows are re-attached by the same _id after collapse deleted the old ones.
                urlRow.passId = p._id;
                PassportApp.database.getUrlDao().insert(urlRow);
            }
            return true;
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
            Logger.error(e, "Error when updating passport");
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 0 is the barcode scan started in initViews.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            try {
                String barcode = data.getStringExtra("cn.jalnevan.passport.ui.BarcodeScanActivity.extra.barcode_string");
                Uri uri = Uri.parse(barcode);
                et_hotp.getEditText().setText(uri.getQueryParameter("secret"));
            } catch (Exception e) {
                et_hotp.setError("不支持此二维码");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Spinner adapter over usernames, read live so notifyDataSetChanged after a refill shows the
     * new names.
     */
    public class UsernameAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return usernames.size();
        }

        @Override
        public Object getItem(int i) {
            // The item is the position itself, not the name; onItemSelected reads the name from
            // usernames directly.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A recycled row reuses the ViewHolder stored in its tag instead of looking up the
            // text view again.
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
                viewHolder = new ViewHolder();
                viewHolder.textView = view.findViewById(android.R.id.text1);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.textView.setText(usernames.get(i));
            return view;
        }

        public class ViewHolder {
            public TextView textView;
        }
    }
}
