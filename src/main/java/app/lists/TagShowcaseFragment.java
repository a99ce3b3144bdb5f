/*
 * Shows tags as a list of cards in a RecyclerView, with two fixed entry cards placed before the
 * tag cards. When the view is built, loadTagCounts deletes every tag that no password references
 * and records the password count of each remaining tag. onCreateView then queries the tags again
 * into tagCursor, and the adapter reads that cursor and the counts list by the same index. Each
 * tag card opens a filtered page, and its edit button opens a dialog that rewrites the tag's name
 * and description. After a save, refresh recreates the activity so that the whole list is rebuilt.
 */
package app.lists;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.db.MainDBHelper;
import cn.jalnevan.passport.db.PassportDatabaseWrapper;
import cn.jalnevan.passport.ui.activities.PassportActivity;
import cn.jalnevan.passport.widget.IndicatorView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import app.data.entity.Tag;
import app.page.detail.PageContent;
import app.page.detail.PageMarker;
import app.util.ListScrollHelper;
import app.util.PassportUtils;
import support.logging.core.Logger;
import com.mcxiaoke.next.utils.StringUtils;

public class TagShowcaseFragment extends Fragment implements PageContent, PageMarker {
    /**
     * Cursor over the tags that remain after loadTagCounts. onCreateView opens it and
     * onDestroyView closes it, and the adapter repositions it on every bind.
     */
    public Cursor tagCursor;
    /**
     * Holds one password count per remaining tag, in the order the tags query returned them; the
     * adapter reads it at index p - 2.
     */
    public ArrayList<Integer> passwordCounts = new ArrayList<>();

    /**
     * Lets the anonymous adapter read the fragment's cursor through the outer instance.
     */
    public static Cursor getTagCursor(TagShowcaseFragment fragment) {
        return fragment.tagCursor;
    }

    public static ArrayList getPasswordCounts(TagShowcaseFragment fragment) {
        return fragment.passwordCounts;
    }

    // Removes tags without passwords and collects the password count of every remaining tag
    public final void loadTagCounts() {
        // Each tag row is checked in turn, and each check runs its own password query.
        PassportDatabaseWrapper wrapper = PassportApp.database;
        Cursor cursor = wrapper.queryTable("tags");
        Cursor passwordCursor;
        int count;
        // Only tags with at least one password get an entry, appended in the row order of this
        // query. The adapter later reads entry p - 2 against the same row of a fresh tags query.
        // The counts of an earlier view (e.g. before a return from the back stack) are dropped.
        passwordCounts.clear();
        // An empty table skips the loop, and moveToFirst has to run before the do-while reads the
        // first row.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                String id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                // A tag is counted when its id appears between commas or at the start of the
                // password's tags column; for id 5 the patterns are "%,5,%" and "5,%".
                passwordCursor = wrapper.getReadableDatabase().query("SELECT * FROM password WHERE tags LIKE '%," + id + ",%' OR tags LIKE '" + id + ",%'");
                count = passwordCursor.getCount();
                // A tag with no passwords is deleted by row id, and the last-update and sync step
                // runs once for every tag that is deleted.
                if (count == 0) {
                    Tag category = new Tag();
                    category.rowId = Integer.parseInt(id);
                    wrapper.getTagDao().delete(category);
                    MainDBHelper.updateLastUpdateAndSync(wrapper);
                } else {
                    passwordCounts.add(count);
                }
                // Each per-tag cursor is closed inside the loop, so only one password cursor is
                // open at a time.
                passwordCursor.close();
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view created in onCreateView is the RecyclerView, so the cast holds; the host has to
        // be a PassportActivity because its fab is passed in.
        ListScrollHelper.attachScrollBehavior((RecyclerView) view, ((PassportActivity) requireActivity()).fab, requireActivity().findViewById(R.id.et_search));
    }

    @Override
    public View getSnackView() {
        return getView();
    }

    @Override
    public String getTitle(Context context) {
        // A null title is returned; this page sets no title text of its own.
        return null;
    }

    @Override
    public int getTransition() {
        return FragmentTransaction.TRANSIT_FRAGMENT_CLOSE;
    }

    @Override
    public void refresh() {
        // Recreating the activity rebuilds this view, which runs loadTagCounts and the tags query
        // again, so the list shows the current data.
        requireActivity().recreate();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final PassportDatabaseWrapper db = PassportApp.database;

        // Must run before tagCursor is queried, so that the cursor leaves out the tags just
        // deleted and its rows line up with passwordCounts.
        loadTagCounts();

        tagCursor = db.queryTable("tags");

        RecyclerView rv = new RecyclerView(requireActivity());
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(requireActivity()));
        rv.setAdapter(new RecyclerView.Adapter<TagViewHolder>() {

            // Two fixed cards (all passwords, uncategorized) precede the tags
            @Override
            public int getItemCount() {
                // The item count equals the number of tags plus the two fixed cards; with 3 tags
                // the list has 5 items.
                return getTagCursor(TagShowcaseFragment.this).getCount() + 2;
            }

            @Override
            public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = inflater.inflate(R.layout.card_tag_showcase, parent, false);
                RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
                // These margins are raw pixel values and are not converted from dp.
                layoutParams.setMargins(8, 2, 8, 2);
                view.setLayoutParams(layoutParams);
                return new TagViewHolder(view);
            }

            @Override
            public void onBindViewHolder(TagViewHolder holder, int position) {
                // Position 0 is the all-passwords card, position 1 is the uncategorized card, and
                // tag rows start at position 2.
                int p = holder.getAdapterPosition();
                View itemView = holder.itemView;
                final TextView tagName = itemView.findViewById(android.R.id.text1);
                TextView passwordCount = itemView.findViewById(android.R.id.text2);
                TextView description = itemView.findViewById(R.id.tv_tag_description);
                // Visibility is set again on every bind because holders are recycled, and a fixed
                // card earlier hid this view.
                passwordCount.setVisibility(View.VISIBLE);
                if (p != 0 && p != 1) {
                    // If the counts list is shorter than the cursor, get throws and the card shows
                    // the unknown text instead of a count.
                    try {
                        getTagCursor(TagShowcaseFragment.this).moveToPosition(p - 2);
                        passwordCount.setText(String.format(TagShowcaseFragment.this.getString(R.string.item_count),
                                getPasswordCounts(TagShowcaseFragment.this).get(p - 2)));
                    } catch (Exception e) {
                        passwordCount.setText(R.string.unknown);
                    }
                } else {
                    passwordCount.setVisibility(View.GONE);
                }
                IndicatorView indicatorView = itemView.findViewById(R.id.tag_color);
                MaterialCardView cardView = itemView.findViewById(R.id.cv_tag);
                View cardActions = itemView.findViewById(R.id.tag_card_actions);
                View clickEntry = itemView.findViewById(R.id.fl_click_entry);
                View.OnClickListener onClickListener;
                // Each case sets the colors, texts and action visibility, so a recycled holder
                // keeps nothing from the card it showed before.
                switch (p) {
                    case 0:
                        indicatorView.setColor(Color.DKGRAY);
                        cardView.setCardBackgroundColor(Color.DKGRAY);
                        tagName.setTextColor(Color.WHITE);
                        description.setTextColor(Color.WHITE);
                        tagName.setText(R.string.passport);
                        description.setText(R.string.all_description);
                        cardActions.setVisibility(View.GONE);
                        // The all-passwords card opens an AccountsFragment and passes it no
                        // arguments.
                        onClickListener = view -> ((PassportActivity) requireActivity()).getController().openPage(new AccountsFragment());
                        break;
                    case 1:
                        indicatorView.setColor(requireActivity().getColor(R.color.color_primary));
                        tagName.setText(R.string.uncategorized);
                        tagName.setTextColor(requireActivity().getColor(R.color.text_color_primary));
                        description.setTextColor(requireActivity().getColor(R.color.text_color_secondary));
                        cardView.setCardBackgroundColor(requireContext().getColor(R.color.color_surface));
                        cardActions.setVisibility(View.GONE);
                        description.setText(R.string.uncategories_description);
                        // The uncategorized card opens a CategoriesFragment with no id argument;
                        // tag cards pass the tag id in the "id" argument.
                        onClickListener = view -> ((PassportActivity) requireActivity()).getController().openPage(new CategoriesFragment());
                        break;
                    default:
                        getTagCursor(TagShowcaseFragment.this).moveToPosition(p - 2);
                        // The stored color's own alpha is replaced with CC. For 0xFF336699 the hex
                        // string is "ff336699", substring(2) gives "336699", and the result parsed
                        // is "#CC336699".
                        indicatorView.setColor(Color.parseColor("#CC" + Integer.toHexString(getTagCursor(TagShowcaseFragment.this).getInt(getTagCursor(TagShowcaseFragment.this).getColumnIndexOrThrow("color"))).substring(2)));

                        tagName.setText(getTagCursor(TagShowcaseFragment.this).getString(getTagCursor(TagShowcaseFragment.this).getColumnIndexOrThrow("name")));

                        String descriptString = getTagCursor(TagShowcaseFragment.this).getString(getTagCursor(TagShowcaseFragment.this).getColumnIndexOrThrow("description"));
                        cardActions.setVisibility(View.VISIBLE);
                        tagName.setTextColor(requireActivity().getColor(R.color.text_color_primary));
                        description.setTextColor(requireActivity().getColor(R.color.text_color_secondary));
                        cardView.setCardBackgroundColor(requireContext().getColor(R.color.color_surface));
                        // An empty or missing description is replaced with a fixed placeholder
                        // text.
                        description.setText("" + (StringUtils.isEmpty(descriptString) ? "没有描述" : descriptString));
                        View edit = itemView.findViewById(R.id.card_tag_des_button);
                        // The tag id is stored on the button, so the click handler reads it at
                        // click time; by then the shared cursor has moved to other rows.
                        edit.setTag(getTagCursor(TagShowcaseFragment.this).getInt(getTagCursor(TagShowcaseFragment.this).getColumnIndexOrThrow("_id")));
                        edit.setOnClickListener(v -> {
                            int id = (int) v.getTag();
                            // The tag row is queried again by id rather than read from tagCursor,
                            // and try-with-resources closes that cursor once the dialog is set up.
                            try (Cursor cursor = db.getReadableDatabase().query("SELECT * FROM tags WHERE _id=" + id + " LIMIT 1")) {
                                // The row may be gone by the time of the click; in that case an
                                // error dialog is shown and no editor opens.
                                if (cursor.getCount() <= 0) {
                                    PassportUtils.showDialog(
                                            getActivity(),
                                            null,
                                            "Unknown Error Occurred",
                                            null
                                    );
                                    return;
                                }
                                cursor.moveToFirst();

                                // The color is read now and kept for the save, because the dialog
                                // offers no way to change it.
                                int tagColor = cursor.getInt(cursor.getColumnIndexOrThrow("color"));

                                TextInputLayout nameInput = (TextInputLayout) LayoutInflater.from(requireActivity()).inflate(R.layout.layout_et, null);

                                nameInput.setHint("名称 ( 必须 )");
                                nameInput.getEditText().setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                                nameInput.getEditText().selectAll();

                                TextInputLayout descriptionInput = (TextInputLayout) LayoutInflater.from(requireActivity()).inflate(R.layout.layout_et, null);
                                descriptionInput.setSelected(true);

                                descriptionInput.setHint("描述  留空来清除");
                                descriptionInput.getEditText().setText(cursor.getString(cursor.getColumnIndexOrThrow("description")));

                                LinearLayout ll_layout = new LinearLayout(requireActivity());
                                ll_layout.setPadding(32, 32, 32, 32);
                                ll_layout.setOrientation(LinearLayout.VERTICAL);
                                ll_layout.addView(nameInput);
                                ll_layout.addView(descriptionInput);

                                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity());
                                dialogBuilder.setTitle("编辑 Tag | " + cursor.getString(cursor.getColumnIndexOrThrow("name")));
                                // With cancelable set to false, the dialog closes only through its
                                // buttons.
                                dialogBuilder.setCancelable(false);
                                dialogBuilder.setView(ll_layout);
                                // The positive button is given no listener here; the real handler
                                // is attached after show, so a failed check leaves the dialog
                                // open.
                                dialogBuilder.setPositiveButton(R.string.save, null);
                                dialogBuilder.setNegativeButton(R.string.cancel, null);

                                // getButton only returns the button after the dialog has been
                                // shown, which is why the listener is attached after this call.
                                final AlertDialog dialog = dialogBuilder.show();
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v1 -> {
                                    // When the name is empty, the field shows an error and the
                                    // dialog stays open; the description may be left blank.
                                    if (StringUtils.isEmpty(nameInput.getEditText().getText().toString())) {
                                        nameInput.setErrorEnabled(true);
                                        nameInput.setError("必须有一个名称");
                                    } else {
                                        try { // Save settings
                                            dialog.dismiss();
                                            Tag entry = new Tag();
                                            // The new row takes the same _id, color and edited
                                            // texts, so the saved tag keeps its identity.
                                            entry.key = nameInput.getEditText().getText().toString();
                                            entry.extra = descriptionInput.getEditText().getText().toString();
                                            entry.color = tagColor;
                                            entry.rowId = id;
                                            // insert replaces the tags row that has this _id.
                                            db.getTagDao().insert(entry);
                                            MainDBHelper.updateLastUpdateAndSync(PassportApp.database);
                                            Snackbar.make(requireView(), "设置已保存", Snackbar.LENGTH_LONG).show();
                                            // The whole activity is recreated and not just this
                                            // one card, because the counts and the cursor are both
                                            // built in onCreateView.
                                            refresh();
                                        } catch (Exception e) {
                                            Logger.error(e, "Error while changing tag meta data");
                                            PassportUtils.showDialog(
                                                    getActivity(),
                                                    "Unknown Error Occurred",
                                                    e.toString(),
                                                    null
                                            );
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                PassportUtils.showDialog(
                                        getActivity(),
                                        "Unknown Error Occurred",
                                        e.toString(),
                                        null
                                );
                            }
                        });
                        // As with the edit button, the tag id is stored on the click entry because
                        // the cursor is moved again for other positions.
                        clickEntry.setTag(getTagCursor(TagShowcaseFragment.this).getInt(getTagCursor(TagShowcaseFragment.this).getColumnIndexOrThrow("_id")));
                        onClickListener = view -> {
                            Bundle bundle = new Bundle();
                            // The id is read from the clicked view's tag when the click happens,
                            // not from tagCursor.
                            bundle.putInt("id", (int) view.getTag());
                            CategoriesFragment categoriesFragment = new CategoriesFragment();
                            categoriesFragment.setArguments(bundle);
                            ((PassportActivity) requireActivity()).getController().openPage(categoriesFragment);
                        };
                }
                // The listener is set on every bind, so a recycled click entry always opens the
                // page for its current position.
                clickEntry.setOnClickListener(onClickListener);
            }

        });
        return rv;
    }

    @Override
    public void onDestroyView() {
        // The cursor is closed before the superclass tears down the view; the next onCreateView
        // opens a new one.
        tagCursor.close();
        super.onDestroyView();
    }

    /**
     * A plain holder; onBindViewHolder looks up the child views each time it binds.
     */
    public static class TagViewHolder extends RecyclerView.ViewHolder {

        public TagViewHolder(View itemView) {
            super(itemView);
        }
    }
}
