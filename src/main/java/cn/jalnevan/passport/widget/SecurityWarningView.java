/*
 * Icon that marks a password entry's security problem. setProblem picks a glyph and colour for
 * obsolete, weak or duplicated passwords and hides the icon for any other value. Clicking opens a
 * dialog whose message is the stored problem's toString. setProblem does nothing unless
 * PassportApp.securityLevel is at least Force.
 */
package cn.jalnevan.passport.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.data.model.SecurityProblem;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class SecurityWarningView extends IconTextView {
    public SecurityProblem problem = SecurityProblem.NO_PROBLEM;

    public SecurityWarningView(final Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {
                new MaterialAlertDialogBuilder(SecurityWarningView.this.getContext())
                        .setTitle(SecurityWarningView.this.getContext().getString(R.string.detected_security_problem))
                        .setMessage(getProblem(SecurityWarningView.this).toString())
                        .show();
            }
        });
    }

    /**
     * Static accessor used by the click listener to read the current problem.
     */
    public static SecurityProblem getProblem(SecurityWarningView e) {
        return e.problem;
    }

    public final void setProblem(SecurityProblem problem) {
        // When this returns, both the icon and the stored problem keep their previous values.
        if (PassportApp.securityLevel.ordinal() < PassportApp.SecurityLevel.Force.ordinal()) return;
        // A null problem throws NullPointerException here. The default label's position does not
        // matter, because each case ends in break.
        switch (problem) {
            case OBSOLETE_INFORMATION:
                setText("♻");
                setTextColor(ColorStateList.valueOf(getContext().getColor(R.color.color_warning)));
                setVisibility(VISIBLE);
                break;
            // Weak passwords use the error colour; the other two problems use the warning colour.
            case WEEK_PASSWORD:
                setText("⚠");
                setTextColor(ColorStateList.valueOf(getContext().getColor(R.color.color_error)));
                setVisibility(VISIBLE);
                break;
            default:
                setVisibility(GONE);
                break;
            case DUPLICATED_PASSWORD:
                setText("⚠");
                setTextColor(ColorStateList.valueOf(getContext().getColor(R.color.color_warning)));
                setVisibility(VISIBLE);
                break;
        }
        this.problem = problem;
    }
}
