/*
 * Provides the screen for creating a new password entry or editing an existing one, with a tag
 * picker, an HOTP secret field and a spinner of usernames. onCreate reads the entry passed in the
 * arguments, and onViewCreated finds that entry's row index in the password table before
 * setupViews fills the form from the same row. Tags are matched against the tags table as the user
 * types and are added through addTagFromInput. onSave validates the form, saves each tag to get
 * its id, and then inserts a new row or updates the existing one before finishing the activity.
 * The tag cursor opened in onViewCreated stays open until onDestroy.
 */
package app.passport.oauth;

import QQOOOOOOOOO.QQOOOOOOOO.lIllIlII.QQOOOOOOO_2;
import QQOOOOOOOOO.QQOOOOOOO.lIllIlII.lIllIlII.lIIlIIIIl_2;
import QQOOOOOOOOO.Sssssssss.lIllIlII.lIllIlII.lIIlIlIli_2;
import QQOOOOOOOOO.Ssssss.lIllIlII.lIllIlII.QQOOOOOOOO_2;
import QQOOOOOOOOO.Ssssss.lIllIlII.lIllIlII.QQOOOOOOOOO_2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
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
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatSpinner;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.base.showcase.BasePass;
import cn.jalnevan.passport.db.PassportDatabaseWrapper;
import cn.jalnevan.passport.db.room.structures.Passwords;
import cn.jalnevan.passport.io.PassportSerializable;
import cn.jalnevan.passport.ui.activities.BarcodeScanActivity;
import cn.jalnevan.passport.widget.HotpView;

import com.cunoraz.tagview.TagView;
import com.google.android.material.textfield.TextInputLayout;
import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.passport.core.filter.TagUtils;
import app.passport.core.filter.TagColors;
import app.passport.core.security.Secrets;
import app.passport.core.base.fragment.BaseFragment;
import app.passport.core.data.local.entity.TagEntry;
import lIIlIIIIl.Ssssssssss.lIllIlII.lIIlIlIlii_2;

/**
 * Hosted inside an activity whose layout holds most of the inputs, which is why most of the views
 * are looked up through getActivity() rather than this fragment's own view.
 */
public class AddPasswordFragment extends BaseFragment {
  public Bundle arguments;
  public MaterialAutoCompleteTextView tagInput;
  public TagView tagView;
  public MaterialEditText remarkInput;
  public MaterialEditText urlInput;
  public MaterialEditText userInput;
  public MaterialEditText pwInput;
  public TextInputLayout nameLayout;
  /**
   * Stays null when the arguments carry no "passport" entry, and a null here means a new entry is
   * being created.
   */
  public BasePass pass = null;
  /**
   * Index of the edited row within the cursor returned by database.query("password"), or -1 for a
   * new entry. It is found once and then reused with moveToPosition on fresh cursors, so those
   * queries must return rows in the same order.
   */
  public int passPosition = -1;
  public PassportDatabaseWrapper database;
  public ArrayList<String> userNames;
  public MaterialEditText hotpInput;
  public HotpView hotpView;
  /**
   * Backs the tag suggestion adapter and must stay open while suggestions can show, so it is only
   * closed in onDestroy.
   */
  public Cursor tagCursor;

  /**
   * Validates the tag text and adds it to tagView, returning true only when a tag was added. The
   * checks run in order: longer than five characters, empty or the fixed placeholder name, already
   * shown, then containing a space. Each failure sets an error on the input and returns false,
   * which onSave uses to stop saving.
   */
  public boolean addTagFromInput() {
    final String s = tagInput.getText().toString();
    if (s.length() > 5) tagInput.setError(getString(R.string.content_too_long));
    else {
      boolean found = false;
      var tags = tagView.getTags();
      for (int i = 0; i < tags.size(); i++) {
        if (tags.get(i).lIIlIIIIl.equals(s)) {
          found = true;
          break;
        }
      }
      if (s.equals("") || s.equals("未分类"))
        tagInput.setError(getString(R.string.tag_invalid));
      else {
        if (found) tagInput.setError(getString(R.string.tag_added));
        else {
          if (s.contains(" ")) tagInput.setError(getString(R.string.tag_cannot_contain_space));
          else {
            // Doubling single quotes keeps a name such as O'Neil inside the SQL string literal. A
            // match reuses the stored id and color so the tag maps to the existing row.
            Cursor theOne =
                PassportApp.database
                    .getDatabase()
                    .rawQuery(
                        "SELECT `_id`,`color` from tags WHERE `name` = '"
                            + s.replace("'", "''")
                            + "' LIMIT 1");
            theOne.moveToFirst();
            QQOOOOOOO_2 tag = new QQOOOOOOO_2(s);
            tag.QQOOOOOOO = true;
            // When no row exists the id is -1, which onSave reads as "no id yet" and leaves the
            // TagEntry id unset.
            tag.lIllIlII =
                theOne.getCount() > 0
                    ? theOne.getInt(theOne.getColumnIndexOrThrow("_id"))
                    : -1;
            tag.QQOOOOOOOOO_4 =
                theOne.getCount() > 0
                    ? Integer.valueOf(
                        theOne.getString(theOne.getColumnIndexOrThrow("color")))
                    : TagColors.randomColor();
            tagView.addTag(tag);
            theOne.close();
            // A placeholder tag at index 0 is dropped once a real tag is present, so it never sits
            // beside user tags.
            if (tagView.getTags().get(0).lIIlIIIIl.equals("未分类")) {
              tagView.remove(0);
            }
            tagInput.setText("");
            return true;
          }
        }
      }
    }
    return false;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_add_new, container, false);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Any failure here, including missing arguments or a missing "passport" value, is swallowed
    // and leaves pass null, so the form opens in new-entry mode.
    arguments = getArguments();
    try {
      pass = ((PassportSerializable) arguments.getSerializable("passport"))
          .getPass();
    } catch (Exception ignored) {
    }
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onDestroy() {
    tagCursor.close();
    super.onDestroy();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 0 matches the barcode scan started in setupViews. Only the "secret" query
    // parameter of the scanned URI is kept. A missing extra or an unparsable value lands in the
    // catch and marks the HOTP field with an error instead.
    if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
      try {
        String rawUrl =
            data.getStringExtra("cn.jalnevan.passport.ui.BarcodeScanActivity.extra.barcode_string");
        hotpInput.setText(Uri.parse(rawUrl).getQueryParameter("secret"));
      } catch (Exception e) {
        hotpInput.setError("不支持此二维码");
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    database = PassportApp.database;
    tagInput = getActivity().findViewById(R.id.et_tag);
    tagCursor = this.database.query("tags");
    // The suggestion adapter starts on the full tags cursor. The converter below puts only the
    // tag's name into the text box when a suggestion is picked.
    lIIlIlIlii_2 mAdapter =
        new lIIlIlIlii_2(
            getActivity(),
            android.R.layout.simple_list_item_2,
            tagCursor,
            new String[] {"name", "color"},
            new int[] {android.R.id.text1, android.R.id.text2},
            2);
    mAdapter.lIllIlII(
        (lIIlIlIlii_2.lIllIlII_2)
            (cursor) -> cursor.getString(cursor.getColumnIndexOrThrow("name")));
    // Each typed constraint runs a LIKE query for names containing the text, with quotes doubled.
    // A null constraint yields no cursor.
    mAdapter.lIllIlII(
        (FilterQueryProvider)
            (constraint) ->
                constraint != null
                    ? database
                        .getDatabase()
                        .rawQuery(
                            "SELECT `_id`, `name`, `color` FROM tags WHERE name like '%"
                                + constraint.toString().replace("'", "''")
                                + "%'")
                    : null);
    tagInput.setAdapter(mAdapter);
    // Scans every password row for the one whose _id equals the passed entry's id. If no row
    // matches, passPosition stays -1 and the screen behaves as if adding a new entry.
    if (pass != null) {
      Cursor ca = database.query("password");
      ca.moveToFirst();
      if (ca.getCount() > 0) {
        do {
          if (ca.getInt(ca.getColumnIndexOrThrow("_id")) == pass.getId()) {
            passPosition = ca.getPosition();
            break;
          }
        } while (ca.moveToNext());
      }
      ca.close();
    }
    view
        .findViewById(R.id.tv_have_i_been_pwned)
        .setOnClickListener(
            (sender) ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://go.passport.example/SKDzo4"))));
    // Runs only after the layout is inflated and passPosition is known, because setupViews reads
    // both.
    setupViews(passPosition);
  }

  /**
   * Wires all the listeners and fills the form. For position > -1 it reads the row at that index;
   * otherwise it uses the "extra_url" argument. The extra_username, extra_password and
   * extra_package arguments then override the user, the password and (for new entries) the name.
   * Finally it loads the distinct usernames on a background task.
   */
  @SuppressLint("StaticFieldLeak")
  public final void setupViews(final int position) {
    getView().findViewById(R.id.btn_newTag).setOnClickListener((v) -> addTagFromInput());
    ((ToggleButton) (getView().findViewById(R.id.btn_toggleVisible)))
        .setOnCheckedChangeListener((v, b) -> togglePasswordVisible(v));
    userInput = ((MaterialEditText) getActivity().findViewById(R.id.et_user));
    urlInput = ((MaterialEditText) getActivity().findViewById(R.id.et_url));
    nameLayout = ((TextInputLayout) getActivity().findViewById(R.id.et_name));
    pwInput = ((MaterialEditText) getActivity().findViewById(R.id.et_pw));
    remarkInput = ((MaterialEditText) getActivity().findViewById(R.id.et_remark));
    hotpView = getActivity().findViewById(R.id.hotp_view);
    getActivity()
        .findViewById(R.id.btn_scan_barcode_hotp)
        .setOnClickListener(
            v -> startActivityForResult(new Intent(getActivity(), BarcodeScanActivity.class), 0));
    hotpInput = getActivity().findViewById(R.id.et_hotp);
    // The HOTP field shows plain text only while it has focus and switches to the password
    // variation when focus leaves.
    hotpInput.setOnFocusChangeListener(
        (v, hasFocus) ->
            hotpInput.setInputType(
                hasFocus ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_TEXT_VARIATION_PASSWORD));
    hotpInput.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {}

          @Override
          public void afterTextChanged(Editable s) {
            // When QQOOOOOOOO_2.lIllIlII accepts the text, the code preview is hidden. Otherwise
            // the text is passed to the view as a secret, and a secret it rejects sets an error.
            // onSave refuses to save while that error is present.
            if (QQOOOOOOOO_2.lIllIlII(s.toString())) hotpView.setVisibility(View.GONE);
            else {
              hotpView.setVisibility(View.VISIBLE);
              try {
                hotpView.setSecret(s.toString());
              } catch (Exception e) {
                hotpInput.setError("无效密钥");
                hotpView.setVisibility(View.GONE);
              }
            }
          }
        });
    AppCompatSpinner spinner = getActivity().findViewById(R.id.spin);
    Cursor cursor = database.query("password");
    // This cursor is kept for the spinner listener, which moves it back to the same row each time
    // before reading the user column.
    if (position > -1) cursor.moveToPosition(position);
    tagView = getActivity().findViewById(R.id.tag_group);
    tagView.setOnTagDeleteListener((view, tag, position1) -> view.remove(position1));
    // Tapping a tag opens a color picker seeded with the tag's current color. ColorPickListener
    // receives this fragment and the tag so the chosen color can be applied.
    tagView.setOnTagClickListener(
        (tag, position12) -> {
          lIIlIlIli_2.Ssssssss_2 builder = lIIlIlIli_2.C();
          builder.lIllIlII(tag.QQOOOOOOOOO_4);
          builder.lIIlIlIli(false);
          builder.lIllIlII(false);
          lIIlIlIli_2 dialog = builder.lIllIlII();
          dialog.lIllIlII(new ColorPickListener(this, tag));
          dialog.lIllIlII(getActivity().getSupportFragmentManager(), "color-picker-dialog");
        });
    if (position > -1) {
      tagView.addTags(
          TagUtils.parseTags(
              database,
              cursor.getString(cursor.getColumnIndexOrThrow("tags"))));
    }
    // The spinner starts with a single loading entry and stays disabled until the background task
    // replaces the list.
    userNames = new ArrayList<>();
    userNames.add(getString(R.string.loading));
    UserNameAdapter adapter = new UserNameAdapter();
    spinner.setAdapter(adapter);
    spinner.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Index 0 is the "add or change username" choice. It shows the manual field and
            // restores the name from extra_username or else from the edited row. Any other index
            // hides the field and copies that stored username into it, so onSave always reads
            // userInput.
            if (i == 0) {
              if (position > -1) cursor.moveToPosition(position);
              String s = arguments.getString("extra_username", null);
              if (s != null) {
                userInput.setText(s);
              } else if (position > -1) {
                userInput.setText(cursor.getString(cursor.getColumnIndexOrThrow("user")));
              }
              userInput.setVisibility(View.VISIBLE);
            } else {
              userInput.setVisibility(View.GONE);
              userInput.setText(userNames.get(i));
            }
          }

          @Override
          public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    spinner.setEnabled(false);
    if (position > -1) {
      try {
        cursor.moveToPosition(position);
        nameLayout.getEditText().setText(cursor.getString(cursor.getColumnIndex("name")));
        urlInput.setText(cursor.getString(cursor.getColumnIndex("url")));
        remarkInput.setText(cursor.getString(cursor.getColumnIndex("remark")));
        // The stored password is a blob that is turned into a String before decrypting. The HOTP
        // column is decrypted only when QQOOOOOOOO_2.lIllIlII rejects it; otherwise the field is
        // cleared. Any failure in this block leaves the remaining fields unfilled and shows a
        // toast.
        String pw = new String(cursor.getBlob(cursor.getColumnIndex("pw")));
        pw = Secrets.codec.decrypt(pw);
        pwInput.setText(pw);
        String des = cursor.getString(cursor.getColumnIndex("hotp"));
        if (QQOOOOOOOO_2.lIllIlII(des)) des = "";
        else des = Secrets.codec.decrypt(des);
        hotpInput.setText(des);
      } catch (Exception e) {
        QQOOOOOOOOO.Oooooooooo.lIllIlII.QQOOOOOOOO_2.lIllIlII(e, "出现一个问题，无法编辑此项目");
        Toast.makeText(getActivity(), "出现一个问题，无法编辑此项目", Toast.LENGTH_LONG).show();
      }
    } else {
      urlInput.setText(arguments.getString("extra_url", ""));
    }

    // With extra_username present, the password comes from extra_password and keeps the current
    // text when that extra is absent. For a new entry the name is the app label of extra_package.
    // For an existing entry the helper text marks the password as updated. Any failure is ignored.
    if (arguments.getString("extra_username", null) != null) {
      try {
        pwInput.setText(arguments.getString("extra_password", pwInput.getText().toString()));
        if (position < 0) {
          nameLayout
              .getEditText()
              .setText(
                  QQOOOOOOOOO_2.lIllIlII(getContext(),
                          arguments.getString("extra_package"))
                      .applicationInfo
                      .loadLabel(getActivity().getPackageManager())
                      .toString());
        } else {
          pwInput.setHelperText("✓ 密码已更新");
        }
      } catch (Exception ignored) {
      }
    }

    // The worker builds its own list so the adapter never sees a half-filled one. Entry 0 is the
    // add or change label, followed by each distinct username that passes QQOOOOOOOO_2.lIIlIIIIl.
    // On an empty table, moveToFirst fails and getString throws, so only the label remains.
    AsyncTask task =
        new AsyncTask<Void, Integer, Exception>() {
          // Filled on the worker with a cursor of its own, then swapped in on the UI thread.
          final ArrayList<String> loaded = new ArrayList<>();

          @Override
          public Exception doInBackground(Void... params) {
            loaded.add(position > -1 ? "更改用户名" : "添加新用户名");
            Cursor rows = database.query("password");
            rows.moveToFirst();
            try {
              do {
                String userName = rows.getString(rows.getColumnIndexOrThrow("user"));
                if (!loaded.contains(userName) && QQOOOOOOOO_2.lIIlIIIIl(userName)) loaded.add(userName);
              } while (rows.moveToNext());
            } catch (Exception e) {
              return e;
            } finally {
              rows.close();
            }
            return null;
          }

          @Override
          public void onPostExecute(Exception e) {
            super.onPostExecute(e);
            // The list is swapped in even when an exception came back. The spinner is enabled only
            // if the fragment is still attached and the "disable_user" preference is false.
            userNames = loaded;
            if (getActivity() != null) {

              if (!PreferenceManager.getDefaultSharedPreferences(getActivity())
                  .getBoolean("disable_user", false)) spinner.setEnabled(true);
              adapter.notifyDataSetChanged();
            }
          }
        };
    task.execute();
  }

  /**
   * Builds a new row with the creation and modified times both set to now, the password encrypted,
   * and the HOTP encrypted or null. The alphabet field is derived from the upper-cased name.
   * Returns false after showing the exception text as a toast; onSave ignores the result and
   * finishes either way.
   */
  public final boolean savePassword(String name, String url, String user, String pw, String tags, String remark, String hotp) {
    try {
      Passwords passwordsEntry = new Passwords();
      passwordsEntry.name = name;
      passwordsEntry.url = url;
      passwordsEntry.remark = remark;
      passwordsEntry.user = user;
      passwordsEntry.pw = Secrets.codec.encrypt(pw);
      passwordsEntry.saved_from = "android/3.0";
      passwordsEntry.time = new Date(System.currentTimeMillis());
      passwordsEntry.lastModifiedTime = new Date(System.currentTimeMillis());
      passwordsEntry.tags = tags;
      passwordsEntry.alphabet =
          lIIlIIIIl_2.lIllIlII(passwordsEntry.name.toUpperCase(), "").toUpperCase();
      if (QQOOOOOOOO_2.lIllIlII(hotp)) hotp = null;
      else hotp = Secrets.codec.encrypt(hotp);
      passwordsEntry.hotp = hotp;
      database.getPasswordDao().insert(new Passwords[] {passwordsEntry});
      return true;
    } catch (Exception e) {
      Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
    }
    return false;
  }

  @Override
  public void onSave() {
    // 必填项
    if (nameLayout.getEditText().getText().toString().equals(""))
      nameLayout.setError(getString(R.string.add_must_fill));
    else if (userInput.getText().toString().equals(""))
      userInput.setError(getString(R.string.add_must_fill));
    else if (pwInput.getText().toString().equals(""))
      pwInput.setError(getString(R.string.add_must_fill));
    else if (tagInput.getText().length() > 0 && !addTagFromInput());
    else if (hotpInput.getError() != null) {
    } else {
      String actualUrl = "";
      if (urlInput.getText().toString().length() > 0) {
        try {
          actualUrl = new URL(urlInput.getText().toString()).getHost();
        } catch (Exception e) {
          try {
            actualUrl = new URL("http://" + urlInput.getText().toString()).getHost();
          } catch (Exception e0) {
            urlInput.setError(getString(R.string.invalid_url));
            return;
          }
        }
      }

      // The tags value is "-1" when no tag is shown. Otherwise it holds the id returned by saveTag
      // for each tag followed by a comma; for example, ids 3 and 7 give "3,7,". Tags named with
      // the uncategorized string resource are skipped, so a view holding only that tag yields "".
      StringBuilder tags = new StringBuilder();
      if (tagView.getTags().size() == 0) {
        tags.append("-1");
      } else {
        TagEntry tagsEntry;
        Cursor cursor1 = database.query("tags");
        List<QQOOOOOOO_2> tagList = tagView.getTags();
        for (QQOOOOOOO_2 tag : tagList) {
          if (!tag.lIIlIIIIl.equals(getString(R.string.uncategorized))) {
            tagsEntry = new TagEntry();
            tagsEntry.name = tag.lIIlIIIIl;
            tagsEntry.color = tag.QQOOOOOOOOO_4;
            if (tag.lIllIlII != -1) tagsEntry.id = tag.lIllIlII;
            tags.append(database.getTagDao().saveTag(tagsEntry)).append(",");
          }
        }
        cursor1.close();
      }
      if (passPosition == -1)
        savePassword(
            nameLayout.getEditText().getText().toString(),
            actualUrl,
            userInput.getText().toString(),
            pwInput.getText().toString(),
            tags.toString(),
            remarkInput.getText().toString(),
            hotpInput.getText().toString());
      else {
        // Starting from the passed entry keeps fields that the form does not edit, such as the
        // creation time. Only lastModifiedTime is refreshed.
        Passwords entry = pass.toPasswords();
        entry.name = nameLayout.getEditText().getText().toString();
        entry.url = actualUrl;
        entry.remark = remarkInput.getText().toString();
        entry.user = userInput.getText().toString();
        entry.alphabet =
            lIIlIIIIl_2.lIllIlII(entry.name.toUpperCase(), "").toUpperCase();
        String pw = pwInput.getText().toString();
        pw = Secrets.codec.encrypt(pw);
        entry.pw = pw;
        entry.tags = tags.toString();
        String hotp;
        if (QQOOOOOOOO_2.lIllIlII(hotpInput.getText().toString())) {
          hotp = null;
        } else {
          hotp = hotpInput.getText().toString();
          hotp = Secrets.codec.encrypt(hotp);
        }
        entry.hotp = hotp;
        entry.lastModifiedTime = new Date(System.currentTimeMillis());
        database.getPasswordDao().update(new Passwords[] {entry});
      }
      // Result code 1 tells the calling activity that an entry was saved.
      getActivity().setResult(1);
      getActivity().finish();
    }
  }

  /**
   * Checked shows the password as plain text; unchecked adds the password variation to hide it.
   */
  public void togglePasswordVisible(View sender) {
    EditText pw = getActivity().findViewById(R.id.et_pw);
    pw.setInputType(
        (((ToggleButton) sender).isChecked()
            ? InputType.TYPE_CLASS_TEXT
            : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)));
  }

  /**
   * Reads the userNames field on every call, so replacing the field in onPostExecute and then
   * calling notifyDataSetChanged is enough to show the loaded list. getItem returns the position,
   * not the name.
   */
  public class UserNameAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      return userNames.size();
    }

    @Override
    public Object getItem(int position) {
      return position;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Reuses a recycled row and its cached TextView, inflating a new row only when convertView
      // is null.
      ViewHolder viewHolder;
      if (convertView == null) {
        convertView =
            getActivity()
                .getLayoutInflater()
                .inflate(android.R.layout.simple_list_item_1, null);
        viewHolder = new ViewHolder();
        viewHolder.textView = (TextView) convertView.findViewById(android.R.id.text1);
        convertView.setTag(viewHolder);
      } else {
        viewHolder = (ViewHolder) convertView.getTag();
      }
      viewHolder.textView.setText(userNames.get(position));
      return convertView;
    }

    public class ViewHolder {
      public TextView textView;
    }
  }
}
