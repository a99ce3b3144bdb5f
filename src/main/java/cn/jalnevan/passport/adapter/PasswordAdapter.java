/*
 * Backs the main password RecyclerView with BasePass items read from a cursor that the hosting
 * showcase fragment supplies. Each refresh walks a cursor on AsyncTask's serial executor into a
 * new vector and sorts it with MapComparator. A PassportActivity.Loader callback then swaps that
 * vector into display and notifies the view. Filtering queries TablePasswords with the keyword and
 * feeds the resulting cursor through the same refresh path, while binding, view types and section
 * names all read display by position. deleteItem asks for confirmation, shows DeletingFragment,
 * and after a one-second timer deletes the rows and picks the fragment to show next.
 */
package cn.jalnevan.passport.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.base.showcase.BasePass;
import cn.jalnevan.passport.base.showcase.BaseShowcaseFragment;
import cn.jalnevan.passport.db.MainDBHelper;
import cn.jalnevan.passport.db.tables.TablePasswords;
import cn.jalnevan.passport.fragment.DeletingFragment;
import cn.jalnevan.passport.fragment.main.passwords.ClassShowcaseFragment;
import cn.jalnevan.passport.fragment.main.passwords.TagFragment;
import cn.jalnevan.passport.ui.activities.PassportActivity;
import cn.jalnevan.passport.utils.AppUtils;
import cn.jalnevan.passport.utils.MapComparator;

import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class PasswordAdapter extends RecyclerView.Adapter<PasswordAdapter.ViewHolder> implements Filterable {
    private Filter mFilter;
    private BaseShowcaseFragment baseFragment;
    public View rv;
    /**
     * Replaced as a whole by each refresh rather than edited in place; getItemCount, binding, view
     * types and section names all index into it, so it must match what the view was last notified
     * about.
     */
    private Vector<BasePass> display;
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
    public PasswordAdapter(BaseShowcaseFragment fragment) {
        super();
        baseFragment = fragment;
        // Looked up through the fragment's activity, so the fragment must be attached when the
        // adapter is built, or getActivity() is null here.
        rv = fragment.getActivity().findViewById(R.id.main_rv);
        mFilter = new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence charSequence) {
                ((PassportActivity) getActivity()).setIndeterminateVisibility(true);
                String keyword = charSequence.toString();
                FilterResults results = new FilterResults();
                // Filter runs performFiltering on a worker thread; the query's result becomes the
                // filter value and reaches publishResults without being read here.
                results.values = new TablePasswords().getImpl().getByOrderAndRegexp(keyword).get();
                return results;
            }

            @Override
            public void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Back on the UI thread, the result is cast to a Cursor and handed to the refresh
                // path, which takes ownership of it.
                PasswordAdapter.this.notifyDataSetChanged((Cursor) filterResults.values);
            }
        };
        this.display = new Vector<>();
        // The first load starts here; until its callback runs, display is the empty vector above,
        // so getItemCount reports 0.
        refreshMainList(baseFragment.onCursor());
    }
    public List<BasePass> getList(){
        return display;
    }
    /**
     * Takes a fresh cursor from the fragment's onCursor and reloads from it, following the
     * ownership rule of the overload below.
     */
    private synchronized void refreshMainList(){
        refreshMainList(baseFragment.onCursor());
    }
    /**
     * This takes ownership of cr: the background task walks it and closes it. Callers must not
     * reuse it. synchronized only covers scheduling the task; the tasks run one at a time, in
     * the order they were scheduled.
     */
    private synchronized void refreshMainList(Cursor cr){
        // Each call fills its own vector, so a background walk never writes into the list the
        // RecyclerView is currently showing.
        final Vector<BasePass> loaded = new Vector<>();
        new PassportActivity.Loader(
                ((PassportActivity) getActivity()),
                ((loader,data) -> {
                    display = loaded;
                    notifyDataSetChanged();
                }))
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                        () -> {
                            // The list is built apart from display and swapped in on the UI
                            // thread, so the rows on screen never change under the RecyclerView.
                            // With an empty cursor, the early return leaves loaded empty.
                            if (cr.getCount() == 0) return;
                            cr.moveToFirst();
                            do {
                                loaded.addElement(AppUtils.handlePassport(cr));
                            }
                            while (cr.moveToNext());
                            cr.close();
                            // The sort runs in the background after the cursor is read, so rows
                            // appear in MapComparator order, not in the query's order.
                            Collections.sort(loaded, new MapComparator());
                        });
    }
    @Override
    public Filter getFilter() {
        return mFilter;
    }

    @Override
    public int getItemCount() {
        return (display == null) ? 0 : display.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Any exception from the lookup or from bindView is caught and dropped, leaving that row's
        // views as they were.
        try {
            BasePass passport = display.get(position);
            // The neighbouring item goes to bindView alongside this one; position 0 gets null
            // because no earlier row exists.
            BasePass prev = (position - 1) >= 0 ? display.get(position - 1) : null;
            passport.bindView(viewHolder,position,this,prev);
        } catch (Exception e) {

        }
    }

    /**
     * Entry point used by the filter; the cursor passes to refreshMainList, which reads it in the
     * background and closes it afterwards.
     */
    public void notifyDataSetChanged(Cursor cr) {
        refreshMainList(cr);
    }

    public void showError(BasePass passport) {
        // Only items that recorded errors get the dialog; for any other item the call does
        // nothing.
        if (passport.ifError()) {
            StringBuffer hintStr = new StringBuffer();
            hintStr.append("可能是此项已经无效或者数据库出现问题。");
            hintStr.append("\n\n");
            hintStr.append("以下信息用于调试：");
            // Each stored exception's toString is appended on its own line beneath the debug
            // heading.
            for(Exception err:passport.getErrors()){
                hintStr.append(err.toString());
                hintStr.append("\n");
            }
            // The neutral button runs deleteItem, which opens its own confirmation. show() must
            // come before getButton, because the dialog's buttons exist only once it is shown.
            new AlertDialog.Builder(getActivity())
                    .setTitle("无法解密此项")
                    .setMessage(hintStr.toString())
                    .setNeutralButton(R.string.delete, (dialog, which) -> deleteItem(passport))
                    .setPositiveButton(R.string.close, null)
                    .show()
                    .getButton(DialogInterface.BUTTON_NEUTRAL)
                    .setTextColor(getActivity()
                            .getColor(R.color.color_error));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The view type that getItemViewType returned selects which layout BasePass.getView
        // inflates.
        return new ViewHolder(BasePass.getView(viewType,viewGroup,LayoutInflater.from(getActivity())));
    }

    @Override
    public int getItemViewType(int position) {
        // Each item reports its own holder type, so differently laid-out rows share this one
        // adapter.
        return display.get(position).getViewHolderType();
    }

    @NonNull
    public String getSectionName(int position) {
        // The section label is the item's sort value as text; for example, a sort value of 3 gives
        // "3".
        return String.valueOf(display.get(position).getSort());
    }

    public Activity getActivity() {
        return baseFragment.getActivity();
    }

    public void deleteItem(final BasePass passport) {
        // Passports that log in with this account are deleted together with it
        Cursor children = PassportApp.sql.getReadableDatabase().query("password", new String[]{"*"}, "alias=?", new String[]{
                String.valueOf(passport.getId())
        }, null, null, null);
        // When children exist, the cursor is left open because the delayed task later walks it to
        // delete each child by _id.
        boolean hasChild = false;
        if (children.getCount() > 0) {
            hasChild = true;
        } else {
            children.close();
        }
        // Copied into a final local so the dialog and timer callbacks can capture it.
        final boolean finalChild = hasChild;
        AlertDialog.Builder deleteHint = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete);
        deleteHint
                .setMessage(String.format("您确定要删除词条：%s吗？%s", passport.getName(),
                        finalChild ? "\n\n发现有用此账号登录的通行证，删除此账号会一并删除这些通行证！" : ""))
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        AppUtils.writeLog("已删除条目" + (finalChild ? "及其子项目" : "") + "：" + passport.getName());
                        // Activity, fragment class and tag id are captured now, because the timer
                        // callback runs after baseFragment has been replaced by DeletingFragment.
                        // The tag id is -1 for any fragment that is not a ClassShowcaseFragment.
                        final PassportActivity activityToken = (PassportActivity) baseFragment.getActivity();
                        final Class fragmentClass = baseFragment.getClass();
                        final int tagId = (baseFragment instanceof ClassShowcaseFragment)?((ClassShowcaseFragment)baseFragment).getTagId():-1;
                        ((PassportActivity) getActivity())
                                .getNowController()
                                .fragment(new DeletingFragment());
                        // The timer fires once, after 1000 ms, on its own thread, so all fragment
                        // and database work is posted back to the UI thread.
                        Timer delTimer = new Timer("newTimer");
                        delTimer.schedule(new TimerTask() {
                                              @Override
                                              public void run() {
                                                  activityToken.runOnUiThread(new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          try {
                                                              // Builds a fresh instance of the same fragment class
                                                              // by reflection, so that class needs a public
                                                              // no-argument constructor; it receives the saved tag
                                                              // id under "id".
                                                              BaseShowcaseFragment bsf = (BaseShowcaseFragment) fragmentClass.newInstance();
                                                              Bundle fmBundle = new Bundle();
                                                              fmBundle.putInt("id",tagId);
                                                              bsf.setArguments(fmBundle);
                                                              // The item, its favorites link and its children are
                                                              // deleted before the new fragment's cursor is
                                                              // queried, so the count below already reflects the
                                                              // deletion.
                                                              PassportApp.sql.delete(passport.getId(), "password");
                                                              PassportApp.sql.getWritableDatabase().delete("favorites", "link_id=?",
                                                                      new String[]{String.valueOf(passport.getId())});
                                                              if (finalChild) {
                                                                  children.moveToFirst();
                                                                  do {
                                                                      PassportApp.sql.delete(children.getInt(children.getColumnIndexOrThrow("_id")), "password");
                                                                  } while (children.moveToNext());
                                                              }
                                                              Cursor cr = bsf.onCursor();
                                                              // If the rebuilt view still has rows, it is shown.
                                                              // Otherwise TagFragment is shown when any password
                                                              // rows remain, and the activity is recreated when
                                                              // the table is empty.
                                                              if (cr.getCount() != 0) {
                                                                  activityToken.getNowController().fragment(bsf);
                                                              } else {
                                                                  Cursor chcur = MainDBHelper.getSQLHelper(activityToken).select("password");
                                                                  if(chcur.getCount()!=0)
                                                                      activityToken.getNowController().fragment(new TagFragment());
                                                                  else
                                                                      activityToken.recreate();
                                                                  chcur.close();
                                                              }
                                                              cr.close();
                                                              AppUtils.showTip(activityToken,"条目" + (finalChild?"及其子项目":"") + "已删除");
                                                          }catch (Exception e){
                                                              e.printStackTrace();
                                                              activityToken.getNowController().fragment(new TagFragment());
                                                              AppUtils.showTip(activityToken,"删除条目时出现问题");
                                                          }
                                                      }
                                                  });
                                              }
                                          }, 1000L
                        );
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
