/*
 * Shows an empty-state screen with an optional tip, icon and summary taken from arguments, and
 * reveals the summary with a transition three seconds after the view is created. setArguments
 * copies the "tip", "summary" and "icon" values into fields. onViewCreated reads those fields
 * after ButterKnife binds the summary TextView. As a PageContent it has no title, uses its root
 * view for snackbars and refreshes by recreating its activity.
 */
package cn.jalnevan.passport.fragment;

import com.mcxiaoke.next.utils.StringUtils;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.jalnevan.passport.R;

import androidx.transition.TransitionManager;

import app.page.detail.PageContent;

public class NoPasswordFragment extends Fragment implements PageContent {

    public String tip;
    public String summary;
    /**
     * -1 means no icon was given, so the layout's own image stays.
     */
    public int iconResId = -1;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Without arguments, the fields keep the values they already have.
        if (args == null)
            return;
        tip = args.getString("tip");
        summary = args.getString("summary");
        iconResId = args.getInt("icon", -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nothing, container, false);
    }

    @BindView(R.id.tv_nothing_summary)
    public TextView tv_nothing_summary;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before the summary is used below, since ButterKnife assigns tv_nothing_summary
        // here.
        ButterKnife.bind(this, view);

        if (StringUtils.isNotEmpty(tip))
            ((TextView) view.findViewById(R.id.tv_nothing_tip)).setText(tip);

        if (iconResId != -1)
            ((ImageView) view.findViewById(R.id.iv_nothing_icon)).setImageResource(iconResId);

        if (StringUtils.isNotEmpty(summary))
            tv_nothing_summary.setText(summary);

        // With the interval equal to the total time, only onFinish does work, after 3000 ms. The
        // summary becomes visible even when no summary text was given, in which case it shows the
        // layout's own text.
        new CountDownTimer(3000, 3000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Animates the change in mainLinearLayout's layout that the visibility change on
                // the next line causes.
                TransitionManager.beginDelayedTransition(view.findViewById(R.id.mainLinearLayout));
                tv_nothing_summary.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    @Override
    public String getTitle(Context context) {
        return null;
    }

    @Override
    public View getSnackView() {
        return getView();
    }

    @Override
    public int getTransition() {
        return FragmentTransaction.TRANSIT_NONE;
    }

    @Override
    public void refresh() {
        getActivity().recreate();
    }
}
