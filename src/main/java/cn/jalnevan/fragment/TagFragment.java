/*
 * Shows the tags as a RecyclerView of cards: two fixed cards on top, one opening
 * AllPasswordFragment and one opening ClassFragment with no arguments, then one card per row of
 * the tags table. Before the list is built, handleTags walks the tags, counts the password rows
 * whose tags column lists each one, deletes tags with no such rows and stores the counts of the
 * rest in counts. The adapter then reads tagCursor and counts at position minus two, so both
 * depend on the tags table giving the same rows in the same order. A tag card opens ClassFragment
 * with that tag's id, and its edit button opens a dialog that updates the tag and then recreates
 * the activity through onRefresh.
 */
package cn.jalnevan.fragment;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jalnevan.base.BaseFragment;
import cn.jalnevan.database.Database;
import cn.jalnevan.passport.MainActivity;
import cn.jalnevan.passport.MainApplication;
import cn.jalnevan.passport.R;
import cn.jalnevan.utils.ViewUtils;

import com.mcxiaoke.next.utils.e;
import com.tapadoo.alerter.a;

import java.util.ArrayList;

/**
 * Reports a null title and no filtering, so onFilter is left empty.
 */
public class TagFragment extends BaseFragment {
    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public boolean canFilter() {
        return false;
    }

    @Override
    public void onFilter(String f) {

    }

    /**
     * Usage counts of the surviving tags, filled by handleTags in tag cursor order and read by the
     * adapter at index position - 2. It is only appended to, never cleared.
     */
    private ArrayList<Integer> counts = new ArrayList<>();

    /**
     * Prunes unused tags and records usage counts; onCreateView calls it before it opens
     * tagCursor, so deleted tags never reach the list.
     */
    private void handleTags() {
        Cursor c = db.getAll("tags");

        // An empty tags table skips the loop, because moveToFirst would fail and do/while would
        // otherwise read one row.
        if (c.getCount() > 0) {
            c.moveToFirst();
            do {
                String tagId = c.getString(c.getColumnIndexOrThrow("_id"));
                // The two LIKE patterns match the id inside a comma-separated list: for id 3,
                // "1,3," matches ',3,' in the middle and "3,5," matches '3,' at the start, while
                // "13," matches neither.
                Cursor usingTag = db.getReadableDatabase().query(
                        "password",
                        null,
                        "tags LIKE '%," + tagId + ",%' OR tags LIKE '" + tagId + ",%'",
                        null,
                        null,
                        null,
                        null
                );


                // A tag no password uses is removed and gets no entry in counts, which keeps
                // counts in step with the tags that tagCursor will later return.
                if (usingTag.getCount() == 0) {
                    db.deleteById(Integer.valueOf(tagId), "tags");
                }else{
                    counts.add(usingTag.getCount());
                }


                // Each per-tag cursor is closed inside the loop, so only one is open at a time.
                usingTag.close();
            } while (c.moveToNext());
        }

        c.close();
    }

    private Database db;

    @Override
    public View getSnackView() {
        return getView();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // db must be set before handleTags runs, since handleTags reads it.
        db = MainApplication.database;
        handleTags();

        ((ImageButton) getActivity().findViewById(R.id.iv_search)).setImageResource(R.drawable.ic_search_white_24dp);

        // Opened after handleTags so pruned tags are already gone; the adapter keeps this cursor
        // and moves it on every bind.
        final Cursor tagCursor = db.getAll("tags");

        // Card tag_showcase

        RecyclerView rv = new RecyclerView(getActivity());

        // The list is always the full screen returned by this method, so a fixed size is declared.
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));

        rv.setAdapter(new RecyclerView.Adapter<ViewHolder>() {

            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Inflated without a parent, so the layout params are set by hand; setMargins
                // takes pixels.
                View view = inflater.inflate(R.layout.card_tag_showcase, null);
                RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(8, 2, 8, 2);
                view.setLayoutParams(lp);
                return new ViewHolder(view);
            }

            @Override
            public int getItemCount() {
                // Two extra rows for the fixed cards: with 3 tags the list has 5 items, and
                // positions 2 to 4 map to cursor rows 0 to 2.
                return tagCursor.getCount() + 2;
            }

            @Override
            public void onBindViewHolder(final ViewHolder holder, int boundPosition) {

                // The adapter position is read from the holder instead of boundPosition, and every
                // later branch uses it.
                final int position = holder.getAdapterPosition();

                final View card = holder.itemView;

                // Change texts and bind events
                TextView name = (TextView) card.findViewById(android.R.id.text1),
                        countView = (TextView) card.findViewById(android.R.id.text2),
                        description = (TextView) card.findViewById(R.id.tv_tag_description);

                // Cards are recycled, so visibility is reset here before the fixed cards hide it
                // again.
                countView.setVisibility(View.VISIBLE);
                switch (position) {
                    case 0:
                    case 1:
                        countView.setVisibility(View.GONE);
                        break;
                    default:

                        try {
                            // If counts is shorter than the cursor, counts.get throws and the
                            // catch shows the unknown text instead of failing the bind.
                            tagCursor.moveToPosition(position - 2);
                            countView.setText(String.format(getString(R.string.item_count), counts.get(position - 2)));
                        } catch (Exception e) {
                            countView.setText(R.string.unkown);
                        }


                }
                // Change colors
                View colorView = card.findViewById(R.id.tag_color);
                CardView cardview = (CardView) card.findViewById(R.id.cv_tag);

                View actionsView = card.findViewById(R.id.tag_card_actions), clickHandler = card.findViewById(R.id.fl_click_entry);
                // Each branch sets every color and visibility it relies on, because a recycled
                // card may still carry the last card's styling.
                switch (position) {
                    case 0:
                        // PASSPORT
                        colorView.setBackgroundColor(Color.DKGRAY);
                        cardview.setCardBackgroundColor(Color.DKGRAY);
                        name.setTextColor(Color.WHITE);
                        description.setTextColor(Color.WHITE);
                        name.setText(R.string.passport);
                        description.setText(R.string.all_description);
                        actionsView.setVisibility(View.GONE);

                        clickHandler.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((MainActivity) getActivity()).fragment(new AllPasswordFragment());
                            }
                        });
                        break;
                    case 1:
                        // UNCATEGORIES
                        colorView.setBackgroundColor(getActivity().getColor(R.color.color_primary));
                        name.setText(R.string.uncategories);
                        name.setTextColor(getActivity().getColor(R.color.mi_text_color_primary_light));
                        description.setTextColor(getActivity().getColor(R.color.mi_text_color_secondary_light));
                        cardview.setCardBackgroundColor(Color.WHITE);
                        actionsView.setVisibility(View.GONE);
                        description.setText(R.string.uncategories_description);

                        clickHandler.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((MainActivity) getActivity()).fragment(new ClassFragment());
                            }
                        });
                        break;
                    default:
                        // Tags
                        tagCursor.moveToPosition(position - 2);

                        // Replaces the stored color's alpha with CC: 0xFF3F51B5 becomes
                        // "ff3f51b5", substring(2) leaves "3f51b5", and "#CC3f51b5" is parsed.
                        // This needs an eight-digit hex string.
                        colorView.setBackgroundColor(Color.parseColor("#CC" + Integer.toHexString(tagCursor.getInt(tagCursor.getColumnIndexOrThrow("color"))).substring(2)));
                        name.setText(tagCursor.getString(tagCursor.getColumnIndexOrThrow("name")));
                        String desc = tagCursor.getString(tagCursor.getColumnIndexOrThrow("description"));
                        cardview.setCardBackgroundColor(Color.WHITE);
                        actionsView.setVisibility(View.VISIBLE);

                        name.setTextColor(getActivity().getColor(R.color.mi_text_color_primary_light));
                        description.setTextColor(getActivity().getColor(R.color.mi_text_color_secondary_light));
                        // When the check on desc is true, a fixed placeholder text is shown in
                        // place of the stored description.
                        description.setText(e.鍚煎晩(desc) ? "没有描述" : desc);

                        View editButton = card.findViewById(R.id.card_tag_des_button);

                        // The tag id is stored on the button because the cursor will have moved by
                        // the time it is clicked.
                        editButton.setTag(tagCursor.getInt(tagCursor.getColumnIndexOrThrow("_id")));

                        editButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int id = (int) v.getTag();

                                // Reloads the tag by id with a limit of 1; try-with-resources
                                // closes the cursor after the dialog is built, so every value it
                                // needs is read before that.
                                try (Cursor query = db.getReadableDatabase().query(
                                        "tags",
                                        null,
                                        "_id=?",
                                        new String[]{String.valueOf(id)},
                                        null,
                                        null,
                                        null,
                                        "1"
                                )) {
                                    if (query.getCount() > 0) {
                                        query.moveToFirst();
                                        final TextInputLayout name = (TextInputLayout) LayoutInflater.from(getActivity()).inflate(R.layout.layout_et, null);
                                        name.setHint("名称 ( 必须 )");
                                        name.getEditText().setText(query.getString(query.getColumnIndexOrThrow("name")));
                                        name.getEditText().selectAll();
                                        final TextInputLayout descriptionInput = (TextInputLayout) LayoutInflater.from(getActivity()).inflate(R.layout.layout_et, null);

                                        // Both inputs come from the same layout_et inflation and
                                        // are stacked in a padded vertical LinearLayout.
                                        descriptionInput.setSelected(true);

                                        descriptionInput.setHint("描述  留空来清除");
                                        descriptionInput.getEditText().setText(query.getString(query.getColumnIndexOrThrow("description")));
                                        LinearLayout layout = new LinearLayout(getActivity());
                                        layout.setPadding(32, 32, 32, 32);
                                        layout.setOrientation(LinearLayout.VERTICAL);
                                        layout.addView(name);
                                        layout.addView(descriptionInput);


                                        // The positive button gets a null listener and is wired
                                        // after show(); getButton only returns the button once the
                                        // dialog is shown.
                                        final AlertDialog editDialog = new AlertDialog.Builder(getActivity())
                                                .setTitle("编辑 Tag | " + query.getString(query.getColumnIndexOrThrow("name")))
                                                .setCancelable(false)
                                                .setView(layout)
                                                .setPositiveButton(R.string.save, null)
                                                .setNeutralButton(R.string.cancel, null)
                                                .show();
                                        // With this listener the dialog does not close by itself,
                                        // so an empty name can keep it open and show an error.
                                        editDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The name is required. The description may be
                                                // empty, which saves an empty string over the old
                                                // one.
                                                if (e.鍚煎晩(name.getEditText().getText().toString())) {
                                                    name.setErrorEnabled(true);
                                                    name.setError("必须有一个名称");
                                                } else {
                                                    try {
                                                        editDialog.dismiss();
                                                        ContentValues values = new ContentValues();

                                                        values.put("name", name.getEditText().getText().toString());
                                                        values.put("description", descriptionInput.getEditText().getText().toString());

                                                        // Writes both fields to the row with this id;
                                                        // onRefresh then rebuilds the screen so the card
                                                        // shows the new text.
                                                        db.updateById(id, values, "tags");

                                                        a.鍚煎晩(getActivity())
                                                                .楦("设置已保存")
                                                                .楦(R.drawable.ic_done_all_teal_500_48dp)
                                                                .鍚煎晩(R.color.color_primary)
                                                                .鍚煎晩();

                                                        onRefresh();
                                                    } catch (Exception e) {
                                                        a.鍚煎晩(getActivity())
                                                                .楦("Unknown Error Occurred")
                                                                .楦(R.drawable.ic_error_black_48dp)
                                                                .鍚煎晩(R.color.color_error)
                                                                .鍚煎晩();
                                                    }
                                                }
                                            }
                                        });
                                    } else {
                                        // No row was found for the id.
                                        a.鍚煎晩(getActivity())
                                                .楦("Unknown Error Occurred")
                                                .楦(R.drawable.ic_error_black_48dp)
                                                .鍚煎晩(R.color.color_error)
                                                .鍚煎晩();
                                    }
                                } catch (Exception e) {
                                    // Any exception from the query or from building the dialog
                                    // ends here, and no dialog is shown.
                                    a.鍚煎晩(getActivity())
                                            .楦("Unknown Error Occurred")
                                            .楦(R.drawable.ic_error_black_48dp)
                                            .鍚煎晩(R.color.color_error)
                                            .鍚煎晩();
                                }

                            }
                        });


                        // Same id-on-view pattern as the edit button, so the click does not depend
                        // on the cursor position.
                        clickHandler.setTag(tagCursor.getInt(tagCursor.getColumnIndexOrThrow("_id")));
                        clickHandler.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Bundle data = new Bundle();

                                // ClassFragment receives the tag id under "id"; the uncategorised
                                // card passes no arguments.
                                data.putInt("id", (int) v.getTag());

                                ClassFragment classFragment = new ClassFragment();
                                classFragment.setArguments(data);
                                ((MainActivity) getActivity()).fragment(classFragment);
                            }
                        });
                }
            }
        });

        // Hands the list and the activity's fab to ViewUtils.attachFab.
        ViewUtils.attachFab(rv, ((MainActivity) getActivity()).fab);


        return rv;
    }

    @Override
    public void onRefresh() {
        // Refreshing recreates the whole activity instead of updating the adapter, so cursors and
        // counts are built again from the database.
        getActivity().recreate();
    }

    /**
     * Only holds the card view; onBindViewHolder finds the child views on every bind.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
