/*
 * Shows a blocking progress screen while the database is upgraded and reacts to the outcome sent
 * as local broadcasts. onCreate inflates the layout and binds the views, then registers an
 * UpgradeReceiver for the "done" and "error" actions; onDestroy unregisters it. A "done" broadcast
 * closes the screen. An "error" broadcast swaps in failure texts, reveals a button row offering a
 * restart or a jump to space management, and hides the progress bar. Back presses do nothing, so
 * the user can leave only through these paths.
 */
package cn.jalnevan.passport.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.base.activity.AbsActivity;

import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class UpgradeActivity extends AbsActivity {

    /**
     * Order follows the id list: index 0 is the title view and index 1 the body text, which
     * onReceive relies on.
     */
    @BindViews({R.id.tv_upgrading_title, R.id.tv_upgrading_text})
    public List<TextView> tvs;
    @BindView(R.id.btn_close)
    public Button btn;
    @BindView(R.id.pb_upgrading)
    public ProgressBar pb;
    public UpgradeReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        // Binding must follow setContentView, since the views are looked up in the inflated
        // layout.
        ButterKnife.bind(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("done");
        filter.addAction("error");

        receiver = new UpgradeReceiver();

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver, which touches this activity's
        // views, stops getting broadcasts once the activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored while upgrading
    }

    public class UpgradeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two actions added to the filter reach here; any other action would fall
            // through the switch untouched.
            switch (intent.getAction()) {
                case "done":
                    finish();
                    break;
                case "error":
                    tvs.get(1).setText("重新启动 Passport 以重试");
                    tvs.get(0).setText("升级数据库失败");

                    ((View) btn.getParent()).setVisibility(View.VISIBLE);
                    btn.setOnClickListener(v -> PassportApp.getInstance().restartApp());
                    ((View) btn.getParent()).findViewById(R.id.btn_maintenance).setOnClickListener(v -> {
                        UpgradeActivity.this.startActivity(new Intent(UpgradeActivity.this, ManageSpaceActivity.class));
                        finish();
                    });

                    pb.setVisibility(View.GONE);
                    break;
            }
        }
    }
}
