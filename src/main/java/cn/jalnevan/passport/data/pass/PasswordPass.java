/*
 * Represents a saved password entry in the pass list. bindView fills a recycled row in one of two
 * ways: as a single card whose tap toggles between the description and the password, or as a
 * bundle header that expands into a list of its member passes. The password comes from
 * getDecryptedPassword, which caches its result in decryptedPassword until reload clears it.
 * getSecurityProblem, getDescriptionHide and toPasswords all read the password through that
 * method. Tapping a card opens PasswordPassFragment via onDetail and expands the row in the
 * InboxRecyclerView.
 */
package cn.jalnevan.passport.data.pass;

import com.mcxiaoke.next.utils.StringUtils;

import com.mcxiaoke.next.utils.CryptoUtils;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.base.showcase.BasePass;
import cn.jalnevan.passport.data.model.SecurityProblem;
import cn.jalnevan.passport.db.room.structures.Passwords;
import cn.jalnevan.passport.fragment.main.detail.PasswordPassFragment;
import cn.jalnevan.passport.io.PassportSerializable;
import cn.jalnevan.passport.ui.activities.PassportActivity;
import cn.jalnevan.passport.widget.EvaporateTextView;
import cn.jalnevan.passport.widget.SecurityWarningView;

import com.github.zagum.expandicon.ExpandIconView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.passport.db.migration.PasswordMigration;
import app.ui.passlist.PassAdapter;
import app.util.PassportUtils;
import app.util.PasswordGenerator;
import app.util.ViewGroupHelper;

import me.saket.inboxrecyclerview.InboxRecyclerView;

public class PasswordPass extends BasePass {

    /**
     * Static, so every instance shares it; it maps the MD5 of a password to a count that
     * getSecurityProblem reads.
     */
    public static Map<String, Integer> securityMap = new HashMap<>();

    public String encryptedPassword;
    /**
     * Cache for getDecryptedPassword; null or empty means not yet resolved, and reload resets it
     * to null.
     */
    public String decryptedPassword;
    public String packageName;

    @Override
    public View bindView(final PassAdapter.ViewHolder viewHolder, int position, final PassAdapter adapter, BasePass lastPass) {
        // The card button opens details only when the pass has no error; otherwise it shows the
        // error.
        viewHolder.itemView.findViewById(R.id.cardButton).setOnClickListener(v -> {
            if (ifError()) adapter.showPassError(this);
            else {
                onDetail(((PassportActivity) adapter.getActivity()), adapter, viewHolder);
                PassportUtils.showRateDialog(adapter.getActivity(), false);
            }
        });

        AppCompatTextView tvAlphabetical = viewHolder.itemView.findViewById(R.id.tv_char);

        // A letter header is shown only when this pass's first sort character differs from the
        // previous row's, so consecutive passes sharing an initial sit under one header; the first
        // row (lastPass null) always gets it.
        if (lastPass != null && lastPass.getSort()[0] == getSort()[0]) {
            viewHolder.itemView.findViewById(R.id.rl_sort).setVisibility(View.GONE);
        } else {
            viewHolder.itemView.findViewById(R.id.rl_sort).setVisibility(View.VISIBLE);
            tvAlphabetical.setText(String.valueOf(getSort()[0]));
        }


        LinearLayout linearLayoutCompat = viewHolder.itemView.findViewById(R.id.ll_information);
        // Rows are recycled, so the information list is cleared and collapsed before either branch
        // repopulates it.
        linearLayoutCompat.removeAllViews();
        linearLayoutCompat.setVisibility(View.GONE);

        if (isBundled()) {
            viewHolder.itemView.findViewById(R.id.tv_multiply_item).setVisibility(View.VISIBLE);
            viewHolder.itemView.findViewById(R.id.cardButton).setVisibility(View.GONE);
            viewHolder.itemView.findViewById(R.id.expand_multiply_item).setVisibility(View.VISIBLE);
            viewHolder.itemView.findViewById(R.id.fl_click_entry).setOnClickListener(v -> {
                try {
                    ExpandIconView expandIconView = v.findViewById(R.id.expand_multiply_item);
                    // ExpandIconView does not expose its current state, so it is read via reflection
                    Field field = expandIconView.getClass().getDeclaredField("state");
                    field.setAccessible(true);
                    int state = (int) field.get(expandIconView);
                    // Flips between collapsed (0) and expanded (1), and the list is shown only for
                    // 1; the transition is begun before the visibility change so it animates, and
                    // any exception leaves the toggle unapplied.
                    int nextState = state == 0 ? 1 : 0;
                    ViewGroupHelper.Companion.beginDelayedTransition((ViewGroup) (linearLayoutCompat.getParent()));
                    linearLayoutCompat.setVisibility(nextState == 1 ? View.VISIBLE : View.GONE);
                    expandIconView.setState(nextState == 1 ? 1 : 0, true);
                } catch (Exception ignored) {
                }
            });
            try {
                List<BasePass> passports = getPassBundle();
                // Each bundled pass becomes one inflated row showing its user name (or a
                // placeholder when empty) and, if present, its remark; tapping that row opens the
                // member pass's own detail rather than the bundle's.
                for (BasePass passport : passports) {
                    View view = LayoutInflater
                            .from(viewHolder.itemView.getContext())
                            .inflate(R.layout.layout_showcase_information, linearLayoutCompat, false);
                    TextView tvInformation = view.findViewById(R.id.tv_information);
                    tvInformation.setText(StringUtils.isEmpty(passport.getUserName()) ? "（无用户名）" : passport.getUserName());
                    if (StringUtils.isNotEmpty(passport.getRemark())) {
                        TextView tvInformation2 = view.findViewById(R.id.tv_information2);
                        tvInformation2.setText(passport.getRemark());
                        tvInformation2.setVisibility(View.VISIBLE);
                    }
                    view.setOnClickListener(itemView -> passport.onDetail((PassportActivity) adapter.getActivity(), adapter, viewHolder));
                    linearLayoutCompat.addView(view);
                }
            } catch (Exception e) {
                // A failure while building the list is printed and shown as a toast, and rows
                // added before it stay in place.
                e.printStackTrace();
                Toast.makeText(viewHolder.itemView.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            viewHolder.itemView.findViewById(R.id.tv_multiply_item).setVisibility(View.GONE);
            viewHolder.itemView.findViewById(R.id.cardButton).setVisibility(View.VISIBLE);
            viewHolder.itemView.findViewById(R.id.expand_multiply_item).setVisibility(View.GONE);
            linearLayoutCompat.removeAllViews();
            linearLayoutCompat.setVisibility(View.GONE);
            // tag: {view holder, position, 0 = description shown / 1 = password shown}
            viewHolder.itemView.findViewById(R.id.fl_click_entry).setTag(new Object[]{viewHolder, position, 0});
            viewHolder.itemView.findViewById(R.id.fl_click_entry).setOnClickListener(v -> {
                // The holder and position are read back from the tag; the third slot flips on each
                // tap, e.g. 0 animates in the password and stores 1, then the next tap restores
                // the description and stores 0.
                RecyclerView.ViewHolder vh = (PassAdapter.ViewHolder) ((Object[]) v.getTag())[0];
                int btnPosition = (int) ((Object[]) v.getTag())[1];
                if (ifError()) {
                    adapter.showPassError(this);
                } else if (descriptionToggleable()) {
                    if ((int) ((Object[]) v.getTag())[2] == 0) {
                        ((EvaporateTextView) vh.itemView.findViewById(R.id.cardTextView2)).animateText(getDescriptionHide());
                        v.setTag(new Object[]{vh, btnPosition, 1});
                    } else {
                        ((EvaporateTextView) vh.itemView.findViewById(R.id.cardTextView2)).animateText(getDescription());
                        v.setTag(new Object[]{vh, btnPosition, 0});
                    }
                }
            });
        }

        ((TextView) viewHolder.itemView.findViewById(R.id.cardTextView)).setText(getName());
        ((SecurityWarningView) viewHolder.itemView.findViewById(R.id.tv_security_warning)).setProblem(getSecurityProblem());
        ((EvaporateTextView) viewHolder.itemView.findViewById(R.id.cardTextView2)).animateText(ifError() ? "⚠ 无法解密此项，点击查看详细信息" : getDescription());
        return viewHolder.itemView;
    }

    @Override
    public boolean descriptionToggleable() {
        return !isBundled();
    }

    @Override
    public SecurityProblem getSecurityProblem() {
        SecurityProblem problem = super.getSecurityProblem();

        // Counts how often this password's MD5 appears; a count of 3 or more marks it duplicated.
        Integer occ = securityMap.get(CryptoUtils.HASH.md5(getDecryptedPassword()));

        if (occ != null && occ > 2) {
            problem = SecurityProblem.DUPLICATED_PASSWORD;
        }

        // Checked after the duplicate test, so a password that is both reused and weak reports
        // WEEK_PASSWORD; a strength below 3 counts as weak. It reads the field that the
        // getDecryptedPassword call above has just filled.
        if (PasswordGenerator.passwordStrength(decryptedPassword) < 3) {
            problem = SecurityProblem.WEEK_PASSWORD;
        }

        return problem;
    }

    /**
     * 直接返回密码，不做解密处理
     *
     * @return 未解密的密码
     */
    public String getEncryptedPassword() {
        return encryptedPassword;
    }

    public String getDecryptedPassword() {
        // Returns the cached value when present; an empty cached string counts as not cached and
        // is recomputed.
        if (StringUtils.isNotEmpty(decryptedPassword)) return decryptedPassword;
        try {
            // The stored value is passed to PasswordMigration identity and, if that call does not
            // throw, is itself taken as the password and cached; a throw is recorded through
            // addError and null is returned.
            PasswordMigration.Companion.identity(encryptedPassword);
            decryptedPassword = encryptedPassword;
            return decryptedPassword;
        } catch (Exception e) {
            addError(e);
            return null;
        }
    }

    public void setEncryptedPassword(String encryptedPassword) {
        this.encryptedPassword = encryptedPassword;
    }

    @Override
    public void reload() {
        super.reload();
        // Refetches the stored pw by id after the base reload, then clears the cache so the next
        // getDecryptedPassword works from the new value.
        setEncryptedPassword(PassportApp.database.getPasswordDao().findById(id).pw);
        decryptedPassword = null;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onDetail(PassportActivity activity, final PassAdapter adapter, PassAdapter.ViewHolder viewHolder) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("passport", new PassportSerializable(this));
        // Reuses the detail fragment already in main_rv_page if there is one, gives it this pass
        // as a fresh PassportSerializable argument, swaps it in, then expands the tapped row by
        // its adapter item id.
        PasswordPassFragment fragment = (PasswordPassFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_rv_page);
        if (fragment == null) {
            fragment = new PasswordPassFragment();
        }
        fragment.setArguments(bundle);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_rv_page, fragment);
        transaction.commit();
        InboxRecyclerView recyclerView = activity.findViewById(R.id.main_rv);
        recyclerView.expandItem(adapter.getItemId(viewHolder.getAdapterPosition()));
    }


    @Override
    public void runOnAUTOFILL() {
    }

    @Override
    public PassportType getType() {
        return PassportType.PASSWORD;
    }

    @Override
    public String getDescription() {
        if (isBundled()) {
            // For a bundle, names the first two members, so the bundle needs at least two entries;
            // empty user names become the placeholder.
            return String.format("%s 和 %s 等",
                    StringUtils.isEmpty(getPassBundle().get(0).getUserName()) ? "（无用户名）" : getPassBundle().get(0).getUserName(),
                    StringUtils.isEmpty(getPassBundle().get(1).getUserName()) ? "（无用户名）" : getPassBundle().get(1).getUserName()
            );
        }
        // Otherwise gives the user name (or placeholder), followed by " • " and the host of the
        // first URL when there is one.
        return String.format("%s%s",
                StringUtils.isEmpty(this.getUserName()) ? "（无用户名）" : this.getUserName(),
                this.getUrls().length == 0 ? "" : " • " + this.getUrls()[0].getHost());
    }

    @Override
    public String getDescriptionHide() {
        // Text revealed when the card is toggled; falls back to a fixed message when the password
        // is null or empty.
        return StringUtils.isEmpty(getDecryptedPassword()) ? "无法解密此项" : getDecryptedPassword();
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public Passwords toPasswords() {
        Passwords passwords = super.toPasswords();
        // The password is stored decrypted. If decryption fails, the stored value is kept as it is.
        passwords.pw = getDecryptedPassword() != null ? decryptedPassword : encryptedPassword;
        passwords.af_package = getPackageName();
        return passwords;
    }
}
