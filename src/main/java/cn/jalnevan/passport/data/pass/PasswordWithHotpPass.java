/*
 * Adds an expandable HOTP section to a password row. After the parent binds the row, a tap on
 * expand_click reads the ExpandIconView state via reflection and flips it, showing or hiding the
 * HotpView together with its hint text. Each bind resets the section to collapsed.
 */
package cn.jalnevan.passport.data.pass;

import support.logging.core.Logger;

import android.view.View;

import cn.jalnevan.passport.R;
import cn.jalnevan.passport.base.showcase.BasePass;
import cn.jalnevan.passport.widget.HotpView;
import cn.jalnevan.passport.widget.ScaleTextView;

import com.github.zagum.expandicon.ExpandIconView;

import java.lang.reflect.Field;

import app.ui.passlist.PassAdapter;
import app.util.ViewGroupHelper;

public class PasswordWithHotpPass extends PasswordPass {
    @Override
    public View bindView(PassAdapter.ViewHolder viewHolder, int position, PassAdapter adapter, BasePass lastPass) {
        View view = super.bindView(viewHolder, position, adapter, lastPass);
        ExpandIconView expandTotp = view.findViewById(R.id.expand_hotp);
        ScaleTextView tvTotpHint = view.findViewById(R.id.tv_hotp_hint);
        HotpView hotpView = view.findViewById(R.id.detail_hotp);
        view.findViewById(R.id.expand_click).setOnClickListener(v -> {
            try {
                // ExpandIconView does not expose its current state, so it is read via reflection
                Field field = expandTotp.getClass().getDeclaredField("state");
                field.setAccessible(true);
                ViewGroupHelper.Companion.beginDelayedTransition(view.findViewById(R.id.anim_container));
                // State 0 means collapsed, so the next state 1 shows the HotpView with the
                // hide_tfa hint, while 0 hides it and restores contains_tfa; the secret is pushed
                // to the view on every tap, including when collapsing.
                int state = (int) field.get(expandTotp);
                int nextState = state == 0 ? 1 : 0;
                hotpView.showSecret(this.getDecryptedHotp());
                hotpView.setVisibility(nextState == 1 ? View.VISIBLE : View.GONE);
                tvTotpHint.animateText(nextState == 1 ? adapter.getActivity().getString(R.string.hide_tfa) : adapter.getActivity().getString(R.string.contains_tfa));
                expandTotp.setState(nextState == 1 ? 1 : 0, true);
            } catch (Exception e) {
                Logger.error(e, "Error occurred when expanding hotp view");
            }
        });


        // Resets to collapsed without animation so a recycled row does not keep a previous pass's
        // expanded state.
        tvTotpHint.animateText(adapter.getActivity().getString(R.string.contains_tfa));
        hotpView.setVisibility(View.GONE);
        expandTotp.setState(0, false);
        return view;
    }


    @Override
    public PassportType getType() {
        return PassportType.PASSWORD_WITH_HOTP;
    }
}
