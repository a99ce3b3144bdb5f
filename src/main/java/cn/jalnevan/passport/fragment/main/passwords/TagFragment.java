/*
 * Shows a list of tag cards with two fixed cards on top, after pruning tags that no longer hold
 * any password. handleTags runs first: it deletes empty tags and fills counts. Only then is the
 * tags cursor opened, so deleted tags never appear. The adapter maps position 0 to an
 * all-passwords card and position 1 to an uncategorized card. Every later position maps to cursor
 * row position minus 2. Clicking a card opens the matching showcase fragment. Each tag card also
 * has an edit dialog that saves the name and description, then rebuilds the whole activity.
 */
package cn.jalnevan.passport.fragment.main.passwords;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.card.MaterialCardView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.base.fragment.IBaseFragment;
import cn.jalnevan.passport.base.fragment.IBaseLeftFragment;
import cn.jalnevan.passport.db.SQLHelper;
import cn.jalnevan.passport.ui.activities.PassportActivity;
import cn.jalnevan.passport.utils.AppUtils;
import cn.jalnevan.passport.utils.BindUtils;
import cn.jalnevan.passport.widget.IndicatorView;

import com.mcxiaoke.next.utils.StringUtils;

import java.util.ArrayList;

public class TagFragment extends Fragment implements IBaseFragment, IBaseLeftFragment {

    /**
     * Password counts for the surviving tags, stored in the order handleTags walks the tags.
     * counts.get(n) is read as the count for cursor row n.
     */
    ArrayList<Integer> counts = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        SQLHelper sql = PassportApp.sql;
        // Must run before the select below: it deletes the empty tags that the cursor would
        // otherwise still list.
        handleTags();
        // This cursor is captured by the adapter and read for the life of the list; its rows back
        // every position from 2 onward.
        Cursor cursor = sql.select("tags");
        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new RecyclerView.Adapter<ViewHolder>() {
            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = inflater.inflate(R.layout.card_tag_showcase, parent, false);
                // Item layout params are set here in code, with small side and vertical margins
                // applied to each card.
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
                params.setMargins(8, 2, 8, 2);
                view.setLayoutParams(params);
                return new ViewHolder(view);
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                // Works from the holder's current adapter position rather than the bound position
                // argument.
                int i = holder.getAdapterPosition();
                View v = holder.itemView;
                TextView tvTitle = v.findViewById(android.R.id.text1);
                TextView tvSubtitle = v.findViewById(android.R.id.text2);
                TextView tvDescription = v.findViewById(R.id.tv_tag_description);
                // Visibility is reset on every bind because recycled views may arrive with the
                // subtitle hidden by a fixed card.
                tvSubtitle.setVisibility(View.VISIBLE);
                switch (i) {
                    case 0:
                    case 1:
                        // The two fixed cards have no single tag, so they show no count.
                        tvSubtitle.setVisibility(View.GONE);
                        break;
                    default:
                        try {
                            // Row i - 2 corresponds to counts index i - 2. For example, position 4
                            // shows the third tag's count.
                            cursor.moveToPosition(i - 2);
                            tvSubtitle.setText(String.format(getString(R.string.item_count), counts.get(i - 2)));
                        } catch (Exception e) {
                            // Any failure while reading the count, such as counts being shorter
                            // than the cursor, falls back to the "unknown" text.
                            tvSubtitle.setText(R.string.unkown);
                        }
                        break;
                }
                IndicatorView iv = v.findViewById(R.id.tag_color);
                MaterialCardView cardView = v.findViewById(R.id.cv_tag);
                View actionsView = v.findViewById(R.id.tag_card_actions);
                View entry = v.findViewById(R.id.fl_click_entry);
                switch (i) {
                    case 0:
                        iv.setColor(Color.DKGRAY);
                        cardView.setCardBackgroundColor(Color.DKGRAY);
                        tvTitle.setTextColor(Color.WHITE);
                        tvDescription.setTextColor(Color.WHITE);
                        tvTitle.setText(R.string.passport);
                        tvDescription.setText(R.string.all_description);
                        actionsView.setVisibility(View.GONE);
                        // The all-passwords card opens the full name-sorted list.
                        entry.setOnClickListener(listener -> {
                            ((PassportActivity) getActivity()).getNowController().fragment(new AllPasswordShowcaseFragment());
                        });
                        break;
                    case 1:
                        iv.setColor(getActivity().getColor(R.color.color_primary));
                        tvTitle.setText(R.string.uncategories);
                        tvTitle.setTextColor(getActivity().getColor(R.color.mi_text_color_primary_light));
                        tvDescription.setTextColor(getActivity().getColor(R.color.mi_text_color_secondary_light));
                        cardView.setCardBackgroundColor(Color.WHITE);
                        actionsView.setVisibility(View.GONE);
                        tvDescription.setText(R.string.uncategories_description);
                        entry.setOnClickListener(listener -> {
                            ((PassportActivity) getActivity()).getNowController().fragment(new ClassShowcaseFragment());
                        });
                        break;
                    default:
                        cursor.moveToPosition(i - 2);
                        // Replaces the stored color's alpha byte with CC. A stored 0xFF2196F3
                        // becomes "ff2196f3" as hex, which is cut to "2196f3" and parsed as
                        // "#CC2196f3".
                        iv.setColor(Color.parseColor("#CC" + Integer.toHexString(cursor.getInt(cursor.getColumnIndexOrThrow("color"))).substring(2)));
                        tvTitle.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                        String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                        cardView.setCardBackgroundColor(Color.WHITE);
                        actionsView.setVisibility(View.VISIBLE);
                        tvTitle.setTextColor(getActivity().getColor(R.color.mi_text_color_primary_light));
                        tvDescription.setTextColor(getActivity().getColor(R.color.mi_text_color_secondary_light));
                        // An empty or null description shows a fixed placeholder text instead.
                        tvDescription.setText(StringUtils.isEmpty(description) ? "没有描述" : description);
                        View cardAction = v.findViewById(R.id.card_tag_des_button);
                        // The tag id rides on the view's tag, so the click handler reads the id
                        // for the row it was bound to, not whatever row the shared cursor last
                        // moved to.
                        cardAction.setTag(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                        cardAction.setOnClickListener(listener -> {
                            int id = (int) listener.getTag();
                            // Re-reads the tag by id with a limit of 1, so the dialog starts from
                            // stored values rather than the list cursor.
                            try (Cursor cr = sql.getReadableDatabase().query(
                                    "tags",
                                    null,
                                    "_id=?",
                                    new String[]{
                                            String.valueOf(id)
                                    },
                                    null,
                                    null,
                                    null,
                                    "1"
                            )) {
                                if (cr.getCount() > 0) {
                                    cr.moveToFirst();
                                    TextInputLayout tilName = (TextInputLayout) LayoutInflater.from(getActivity()).inflate(R.layout.layout_et, null);
                                    tilName.setHint("名称 ( 必须 )");
                                    tilName.getEditText().setText(cr.getString(cr.getColumnIndexOrThrow("name")));
                                    tilName.getEditText().selectAll();
                                    TextInputLayout tilDescription = (TextInputLayout) LayoutInflater.from(getActivity()).inflate(R.layout.layout_et, null);
                                    // The description field comes first from the stored value;
                                    // saving it empty writes an empty string, which clears the
                                    // description.
                                    tilDescription.setSelected(true);
                                    tilDescription.setHint("描述  留空来清除");
                                    tilDescription.getEditText().setText(cr.getString(cr.getColumnIndexOrThrow("description")));
                                    LinearLayout linearLayout = new LinearLayout(getActivity());
                                    linearLayout.setPadding(32, 32, 32, 32);
                                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                                    linearLayout.addView(tilName);
                                    linearLayout.addView(tilDescription);
                                    final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                            .setTitle("编辑 Tag | " + cr.getString(cr.getColumnIndexOrThrow("name")))
                                            .setCancelable(false)
                                            .setView(linearLayout)
                                            .setPositiveButton(R.string.save, null)
                                            .setNeutralButton(R.string.cancel, null)
                                            .show();
                                    // 名称为空时保持对话框打开
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(listener0 -> {
                                        if (StringUtils.isEmpty(tilName.getEditText().getText().toString())) {
                                            tilName.setErrorEnabled(true);
                                            tilName.setError("必须有一个名称");
                                            return;
                                        }
                                        try {
                                            dialog.dismiss();
                                            ContentValues values = new ContentValues();
                                            values.put("name", tilName.getEditText().getText().toString());
                                            values.put("description", tilDescription.getEditText().getText().toString());
                                            // Updates the tag row by id in the tags table with
                                            // only the two edited columns.
                                            sql.update(id, values, "tags");
                                            Snackbar.make(getView(), "设置已保存", Snackbar.LENGTH_LONG).show();
                                            // Recreates the whole activity, which runs handleTags
                                            // again and reloads the cursor and counts.
                                            onRefresh();
                                        } catch (Exception e) {
                                            AppUtils.showAlert(getActivity(), "Unknown Error Occupied", e.toString(), null);
                                        }
                                    });
                                } else {
                                    // An empty result means the tag was deleted since the list was
                                    // built.
                                    AppUtils.showAlert(getActivity(), null, "Unknown Error Occupied", null);
                                }
                            } catch (Exception e) {
                                AppUtils.showAlert(getActivity(), "Unknown Error Occupied", e.toString(), null);
                            }
                        });
                        entry.setTag(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                        entry.setOnClickListener(listener -> {
                            Bundle bundle = new Bundle();
                            // The receiving fragment reads this "id" key in its setArguments.
                            bundle.putInt("id", (int) listener.getTag());
                            ClassShowcaseFragment fragment = new ClassShowcaseFragment();
                            fragment.setArguments(bundle);
                            ((PassportActivity) getActivity()).getNowController().fragment(fragment);
                        });
                        break;
                }
            }

            @Override
            public int getItemCount() {
                // Adds the two fixed cards to the tag rows.
                return cursor.getCount() + 2;
            }
        });
        return recyclerView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binds the list to the activity's floating button and search field.
        BindUtils.bindRecyclerView((RecyclerView) view, ((PassportActivity) getActivity()).fab, getActivity().findViewById(R.id.et_search));
    }

    @Override
    public void onRefresh() {
        // Refreshing rebuilds the whole activity rather than just this list.
        getActivity().recreate();
    }

    @Override
    public void onFilter(String target) {

    }

    @Override
    public View getSnackView() {
        return getView();
    }

    @Override
    public boolean canFilter() {
        return false;
    }

    @Override
    public int getTransition() {
        // Uses the closing transition, unlike the showcase fragments, which open.
        return FragmentTransaction.TRANSIT_FRAGMENT_CLOSE;
    }

    @Override
    public String getTitle() {
        return null;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }

    }

    // 删除没有密码的标签，并记录其余标签的密码数量
    private void handleTags() {
        // Walks every tag row once. For each tag it runs a password query that uses the same LIKE
        // patterns as ClassShowcaseFragment, so each count equals what that tag's showcase lists.
        Cursor cursor = PassportApp.sql.select("tags");
        // An empty table skips the loop, because do-while would otherwise read a row that does not
        // exist.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                String tid = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                try (Cursor passwords = PassportApp.sql.getReadableDatabase().query(
                        "password",
                        null,
                        "tags LIKE '%," + tid + ",%' OR tags LIKE '" + tid + ",%'",
                        null,
                        null,
                        null,
                        null
                )) {
                    if (passwords.getCount() == 0) {
                        // Deletes the tag while its cursor is still open; nothing is added to
                        // counts for it, which keeps counts aligned with the tags that survive.
                        PassportApp.sql.delete(Integer.valueOf(tid), "tags");
                    } else {
                        // Appends the count in walk order; nothing clears the list before this
                        // loop.
                        counts.add(passwords.getCount());
                    }
                }
            } while (cursor.moveToNext());
        }
        // Closed by hand here, since this cursor is not opened in a try-with-resources block.
        cursor.close();
    }
}
