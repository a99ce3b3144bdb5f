/*
 * Shows one password entry on an expandable detail page. setArguments takes the pass out of the
 * argument bundle, onCreateView inflates and binds the layout, and onViewCreated fills every
 * widget through refreshViews and then stores a raised view count. refreshViews rebuilds the tag
 * chips, URL rows and related-app rows from scratch and wires the copy, share, delete, edit and
 * favorite actions, each of which reads the shared pass field when clicked. A result from the edit
 * screen reloads the pass and repaints the page, while an icon pick result writes the new or
 * cleared icon through the password DAO, and each database write is followed by
 * MainDBHelper.updateLastUpdateAndSync.
 */
package cn.jalnevan.passport.fragment.main.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.data.model.SecurityProblem;
import cn.jalnevan.passport.data.pass.PasswordPass;
import cn.jalnevan.passport.db.MainDBHelper;
import cn.jalnevan.passport.io.PassportSerializable;
import cn.jalnevan.passport.services.DestroyService;
import cn.jalnevan.passport.ui.activities.PassportActivity;
import cn.jalnevan.passport.widget.FavoriteView;
import cn.jalnevan.passport.widget.HotpView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.gson.Gson;
import com.mcxiaoke.next.utils.StringUtils;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import app.util.IconPicker;
import app.util.DateFormatter;
import app.util.ColorUtils;
import app.util.PassportUtils;
import app.page.detail.BaseFragment;
import app.page.detail.PageContent;
import app.data.entity.Tag;
import app.data.entity.Favorite;
import app.ui.passlist.PassAdapter;
import support.logging.core.Logger;

import me.saket.inboxrecyclerview.InboxRecyclerView;
import me.saket.inboxrecyclerview.page.ExpandablePageLayout;
import me.saket.inboxrecyclerview.page.InterceptResult;

/**
 * Detail page for one PasswordPass. It needs pass to be set by setArguments before the view is built,
 * because refreshViews reads it without null checks.
 */
public class PasswordPassFragment extends BaseFragment implements PageContent {

	/**
	 * Security prompt banner; refreshViews shows ll_prompt only when the pass reports a problem
	 * other than SecurityProblem.NO_PROBLEM, and hides it otherwise.
	 */
	@BindView(R.id.prompt_title) public TextView prompt_title;
	@BindView(R.id.prompt_summary) public TextView prompt_summary;
	@BindView(R.id.ll_prompt) public LinearLayout ll_prompt;

	@BindView(R.id.ll_pass_header) public RelativeLayout ll_pass_header;
	@BindView(R.id.chip_pass) public ChipGroup chip_pass;
	@BindView(R.id.tv_remark) public TextView tv_remark;

	/**
	 * Its checked state mirrors whether a favorite row of type "password" exists for this pass id.
	 */
	@BindView(R.id.btn_frequent) public FavoriteView favoriteView;
	@BindView(R.id.iv_pass_icon) public ImageView iv_pass_icon;
	@BindView(R.id.tv_pass_subtitle) public TextView tv_pass_subtitle;
	@BindView(R.id.tv_created_version) public TextView tv_created_version;
	@BindView(R.id.et_pass_user) public MaterialEditText et_pass_user;
	@BindView(R.id.et_pass_passwd) public MaterialEditText et_pass_passwd;
	@BindView(R.id.tv_pass_title) public TextView tv_pass_title;

	@BindView(R.id.tv_pass_create_date) public TextView tv_pass_create_date;
	@BindView(R.id.ll_pass_create_date) public LinearLayout ll_pass_create_date;
	@BindView(R.id.tv_pass_mod_date) public TextView tv_pass_mod_date;
	@BindView(R.id.ll_pass_mod_date) public LinearLayout ll_pass_mod_date;
	@BindView(R.id.tv_pass_view_count) public TextView tv_pass_view_count;

	@BindView(R.id.btn_pass_copy_link) public Button btn_copy_link;

	/**
	 * Set in setArguments and changed in place by setClickCount, setIcon and reload; every click
	 * listener reads this field at click time, so after refresh the existing listeners act on the
	 * reloaded data.
	 */
	public PasswordPass pass;

	/**
	 * 刷新界面。
	 */
	@SuppressLint("ClickableViewAccessibility")
	public final void refreshViews() {
		((ExpandablePageLayout) requireView().getParent()).setPullToCollapseInterceptor((downX, downY, upwardPull) -> {
			// 页面还能朝拉动方向滚动时，拦截收起手势
			final int directionInt = upwardPull ? 1 : -1;
			// For example, an upward pull on a page with more content below calls
			// canScrollVertically(1), gets true and returns INTERCEPTED so the page scrolls; at
			// the bottom edge it returns IGNORED and the pull collapses the page.
			return requireView().canScrollVertically(directionInt) ? InterceptResult.INTERCEPTED : InterceptResult.IGNORED;
		});
		// The header background is decoded from the asset on every refresh; if the asset cannot be
		// opened, the stack trace is printed and the header keeps its previous background.
		try {
			ll_pass_header.setBackground(new BitmapDrawable(getResources(),
					BitmapFactory.decodeStream(requireContext().getAssets().open("img_header_bg.png"))));
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Clearing first matters because refresh calls refreshViews again, and without it the
		// chips would be added twice; the URL and related-app containers are cleared for the same
		// reason.
		chip_pass.removeAllViews();
		for (Tag entry : pass.getTags()) {
			// White text goes on tag colors that ColorUtils judges dark, black on the rest; the
			// fill uses alpha 180 and the stroke alpha 200 out of 255, so the tag color's own
			// alpha is ignored.
			int textColor = ColorUtils.isDarkColor(Color.red(entry.color), Color.green(entry.color),
					Color.blue(entry.color)) ? Color.WHITE : Color.BLACK;
			Chip chip = new Chip(requireContext());
			chip.setText(entry.key + "");
			chip.setTextColor(textColor);
			chip.setChipBackgroundColor(ColorStateList.valueOf(Color.argb(180, Color.red(entry.color),
					Color.green(entry.color), Color.blue(entry.color))));
			chip.setChipStrokeWidth(5.0F);
			chip.setChipStrokeColor(ColorStateList.valueOf(Color.argb(200, Color.red(entry.color),
					Color.green(entry.color), Color.blue(entry.color))));
			chip_pass.addView(chip);
		}

		tv_pass_title.setText(pass.getName());
		tv_pass_subtitle.setText(pass.getUserName());
		// Falls back to a string resource when the pass records no source; otherwise it builds a
		// "created by" sentence around getSavedFrom.
		tv_created_version
				.setText(StringUtils.isEmpty(pass.getSavedFrom()) ? getString(R.string.detail_created_by_elder_passport)
						: ("由 " + pass.getSavedFrom() + " 创建"));
		if (StringUtils.isNotEmpty(pass.getRemark())) {
			tv_remark.setVisibility(View.VISIBLE);
			tv_remark.setText(pass.getRemark());
		} else {
			tv_remark.setVisibility(View.GONE);
		}

		ViewGroup detail_others_container = requireView().findViewById(R.id.detail_others_container);
		detail_others_container.removeAllViews();
		for (URI url : pass.getUrls()) {
			// Inflated with attachToRoot false and added explicitly further down, once its
			// listeners are set.
			View view = getLayoutInflater().inflate(R.layout.layout_detail_others_url, detail_others_container, false);
			((TextView) view.findViewById(R.id.tv_pass_url_content))
					.setText(String.format("%s%s", url.getHost(), url.getPath()));
			view.findViewById(R.id.btn_open_url).setOnClickListener(v -> {
				try {
					PassportActivity.returningFromChild = false;
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + url.getHost() + url.getPath())));
				} catch (Exception e) {
					PassportUtils.showSnackbar(v, "找不到浏览器或链接不正确");
				}
			});
			view.findViewById(R.id.ll_pass_url).setOnClickListener(v -> {
				PassportUtils.copyToClipboard(v, "https://" + url.getHost() + url.getPath());
				Logger.info("已复制 URL：https://" + url.getHost() + url.getPath());});
			detail_others_container.addView(view);
		}

		favoriteView.setChecked(PassportUtils.hasEntry(PassportApp.database, "password", pass.getId()));
		favoriteView.setOnClickListener(v -> {
			// Checked means a favorite row exists, so it is deleted by the row id looked up for
			// this pass; otherwise a new row is inserted with linkId and type "password". toggle
			// runs after the database change to flip the star to match.
			if (favoriteView.isChecked()) {
				Favorite en = new Favorite();
				en.rowId = PassportUtils.findEntryId(PassportApp.database, "password", pass.getId());
				PassportApp.database.getFavoriteDao().delete(en);
			} else {
				Favorite en = new Favorite();
				en.linkId = pass.getId();
				en.type = "password";
				PassportApp.database.getFavoriteDao().insert(en);
			}
			favoriteView.toggle();
			MainDBHelper.updateLastUpdateAndSync(PassportApp.database);
		});

		// There is no else branch, so a pass without an icon leaves the image the view already
		// had.
		if (pass.getIcon() != null) {
			iv_pass_icon.setImageBitmap(pass.getIcon());
		}

		// Request code 0 is matched in onActivityResult, which reloads the pass once editing
		// returns.
		requireView().findViewById(R.id.btn_pass_edit).setOnClickListener(view1 -> {
			Intent intent = PassportActivity.createAddPassIntent(pass, getContext());
			startActivityForResult(intent, 0);
		});

		// Touching the password field switches it to visible text, and nothing here switches it
		// back; returning false lets the normal touch handling, such as focus and cursor
		// placement, still run.
		et_pass_passwd.setOnTouchListener((v, event) -> {
			et_pass_passwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			return false;
		});

		tv_pass_create_date.setText(DateFormatter.formatTimeAgo(new Date(pass.getTimeStamp()), false));
		// Each anonymous listener keeps its own expanded flag, so every click swaps that date
		// between the short and expanded format.
		ll_pass_create_date.setOnClickListener(new View.OnClickListener() {
			public boolean expanded = false;

			@Override
			public void onClick(View v) {
				expanded = !expanded;
				tv_pass_create_date.setText(DateFormatter.formatTimeAgo(new Date(pass.getTimeStamp()), expanded));
			}
		});
		tv_pass_mod_date.setText(DateFormatter.formatTimeAgo(new Date(pass.getLastModifiedTimeStamp()), false));
		ll_pass_mod_date.setOnClickListener(new View.OnClickListener() {
			public boolean expanded = false;

			@Override
			public void onClick(View v) {
				expanded = !expanded;
				tv_pass_mod_date.setText(DateFormatter.formatTimeAgo(new Date(pass.getLastModifiedTimeStamp()), expanded));
			}
		});

		// 按偏好设置默认切换到另一种日期显示格式
		if (PreferenceManager.getDefaultSharedPreferences(tv_pass_create_date.getContext())
				.getBoolean("lasted_regular", false)) {
			// Both listeners must already be set here; each simulated click turns its flag to
			// true, so both dates start in the expanded format.
			ll_pass_create_date.performClick();
			ll_pass_mod_date.performClick();
		}

		// The placeholder only fills the field; the copy-user button still copies the raw
		// getUserName value.
		et_pass_user.setText(StringUtils.isEmpty(pass.getUserName()) ? "（无用户名）" : pass.getUserName());
		et_pass_passwd.setText(pass.getDecryptedPassword());

		// refreshViews runs before onViewCreated raises the count, so a pass stored with 4 views
		// shows 4 and is then saved as 5.
		tv_pass_view_count.setText(String.format(Locale.getDefault(), "超过 %d 次", pass.getClickCount()));

		requireView().findViewById(R.id.btn_copy_pw).setOnClickListener(view1 -> {
			// Copying the password starts DestroyService; copy-all does the same, but copying the
			// username or remark does not.
			PassportUtils.copyToClipboard(view1, pass.getDecryptedPassword());
			requireActivity().startService(new Intent(getActivity(), DestroyService.class));
			Logger.info("已复制密码：" + pass.getName());
		});

		tv_remark.setOnClickListener(v -> {
			PassportUtils.copyToClipboard(v, pass.getRemark());
			Logger.info("已复制备注：" + pass.getRemark());
		});

		requireView().findViewById(R.id.btn_copy_user).setOnClickListener(view1 -> {
			PassportUtils.copyToClipboard(view1, pass.getUserName());
			Logger.info("已复制用户名：" + pass.getUserName());
		});

		requireView().findViewById(R.id.btn_copy_all).setOnClickListener(view1 -> {
			// Both values go to the clipboard as a single labelled string, with account first and
			// password second.
			PassportUtils.copyToClipboard(view1, "账号：" + pass.getUserName() + " 密码：" + pass.getDecryptedPassword());
			requireActivity().startService(new Intent(getActivity(), DestroyService.class));
			Logger.info("已复制用户名和密码：" + pass.getName());
		});

		// Nothing is shared until the positive button is pressed; cancel just closes the dialog.
		btn_copy_link.setOnClickListener(view1 -> new AlertDialog.Builder(requireContext())
			.setMessage("此链接包含保密信息，并且没有被加密。目的是使任何人的 Passport 都能导入。\n\n即使您打开导出的链接，您的敏感数据也不会被发送。")
			.setPositiveButton("生成",
					(dialog, which) -> {
						// The payload is the pass converted by toPasswords, serialized to JSON by
						// Gson, turned into bytes in the platform default charset and encoded as
						// URL-safe Base64 after the '#'.
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_SEND);
						// Without NO_WRAP the encoder adds line breaks, so trim and replace keep the
						// payload after '#' on one line.
						intent.putExtra(Intent.EXTRA_TEXT, "https://api.vault-share.example/passport/add/single#" + Base64
								.encodeToString(new Gson().toJson(this.pass
										.toPasswords())
								.getBytes(), Base64.URL_SAFE)
								.trim().replace("\n", ""));
						intent.setType("text/plain");
						// A chooser with a null title lets the user pick the receiving app for the
						// text/plain link.
						Intent shareIntent = Intent.createChooser(intent, null);
						PassportActivity.returningFromChild = false;
						startActivity(shareIntent);
					})
			.setNegativeButton(R.string.cancel, null).show()
		);

		// The dismiss listener fires whether the delete was confirmed or cancelled, and in both
		// cases collapses the page of the main list.
		requireView().findViewById(R.id.btn_pass_delete).setOnClickListener(
				v -> PassAdapter.confirmDelete(requireActivity(), pass).setOnDismissListener(
						dialog -> ((InboxRecyclerView) requireActivity().findViewById(R.id.main_rv)).collapse()));

		// The HOTP row is shown only when the decrypted secret is non-empty.
		if (StringUtils.isNotEmpty(pass.getDecryptedHotp())) {
			// 支持HOTP，显示控件
			requireView().findViewById(R.id.ll_pass_hotp).setVisibility(View.VISIBLE);
			((HotpView) requireView().findViewById(R.id.hotp_pass)).showSecret(pass.getDecryptedHotp());
		}

		LinearLayout ll_pass_related_apps = requireView().findViewById(R.id.ll_pass_related_apps);
		if (StringUtils.isNotEmpty(pass.getPackageName())) {
			// The stored value is a comma-separated list; "a.b,c.d" gives two lookups, and a space
			// after a comma is not trimmed and stays part of the looked-up name.
			String[] packageNames = pass.getPackageName().split(",");
			LinearLayout hl_pass_related_apps = requireView().findViewById(R.id.hl_pass_related_apps);
			hl_pass_related_apps.removeAllViews();
			for (String packageName : packageNames) {
				try {
					LinearLayout layout_pass_related_app = (LinearLayout) getLayoutInflater()
							.inflate(R.layout.layout_pass_related_app, hl_pass_related_apps, false);
					ApplicationInfo appInfo = requireActivity().getPackageManager()
							.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
					((ImageView) layout_pass_related_app.findViewById(R.id.iv_related_icon))
							.setImageDrawable(appInfo.loadIcon(requireActivity().getPackageManager()));
					((TextView) layout_pass_related_app.findViewById(R.id.iv_related_name))
							.setText(appInfo.loadLabel(requireActivity().getPackageManager()));
					hl_pass_related_apps.addView(layout_pass_related_app);
				} catch (PackageManager.NameNotFoundException e) {
					// A package that is not installed is logged and skipped, so only resolvable
					// apps get a row.
					Logger.error(e, "Unable to get package image of %s", packageName);
				}
			}

			// If none resolve, for example two names that are both uninstalled, the child count is
			// 0 and the whole section is hidden.
			ll_pass_related_apps.setVisibility(hl_pass_related_apps.getChildCount() > 0 ? View.VISIBLE : View.GONE);
		} else {
			ll_pass_related_apps.setVisibility(View.GONE);
		}

		// Tapping the icon opens the icon picker with this fragment as the target, so the result
		// comes back through onActivityResult.
		IconPicker.setPickIconClickListener(iv_pass_icon, this);

		SecurityProblem problem = pass.getSecurityProblem();
		if (problem != SecurityProblem.NO_PROBLEM) {
			ll_prompt.setVisibility(View.VISIBLE);
			prompt_title.setText(getString(R.string.detected_security_problem));
			// The summary text is whatever toString of the SecurityProblem value returns.
			prompt_summary.setText(problem.toString());
		} else {
			ll_prompt.setVisibility(View.GONE);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The views are filled first, then the click count is raised; setClickCount returns the
		// pass, so the chained toPasswords result is written back with updateAll.
		refreshViews();
		PassportApp.database.getPasswordDao().updateAll(pass.setClickCount(pass.getClickCount() + 1).toPasswords());
		// Every database write in this class is followed by this call, so the last-update
		// bookkeeping and sync see the new view count.
		MainDBHelper.updateLastUpdateAndSync(PassportApp.database);
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.detail);
	}

	@Override
	public View getSnackView() {
		// Returns no anchor view for snackbars on this page.
		return null;
	}

	@Override
	public int getTransition() {
		return FragmentTransaction.TRANSIT_NONE;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 0 comes from the edit button's startActivityForResult call and reloads the pass.
		// Code 86 is the icon pick result.
		switch (requestCode) {
			default:
				break;
			case 0:
				// Editing may have changed any field, so the pass is reloaded and every view
				// rebuilt.
				this.refresh();
				break;
			case 86:
				// 选择图标的结果；未选中图标时清除图标
				if (resultCode == Activity.RESULT_OK && data != null) {
					Bitmap icon = IconPicker.loadIconFromIntent(getActivity(), data);
					PassportApp.database.getPasswordDao().updateAll(pass.setIcon(icon).toPasswords());
					iv_pass_icon.setImageBitmap(icon);
				} else {
					PassportApp.database.getPasswordDao().updateAll(pass.setIcon(null).toPasswords());
					iv_pass_icon.setImageResource(R.mipmap.ic_placeholder);
				}
				// Runs after both branches, because each one writes the icon through the password
				// DAO.
				MainDBHelper.updateLastUpdateAndSync(PassportApp.database);
				break;
		}
	}

	@Override
	public void refresh() {
		// Reloading before refreshViews makes the views, and the listeners that read pass later,
		// reflect the stored values.
		pass.reload();
		refreshViews();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_detail_pass, container, false);
		// Binding here fills the @BindView fields before onViewCreated calls refreshViews, which
		// uses them without null checks.
		ButterKnife.bind(this, view);
		return view;
	}

	@Override
	public void setArguments(Bundle args) {
		// Assigned before super.setArguments runs. If the bundle is null or has no "passport" entry,
		// getPass() throws NullPointerException here.
		pass = ((PasswordPass) ((PassportSerializable) args.getSerializable("passport")).getPass());
		super.setArguments(args);
	}

}
