/*
 * Fragment base that sets PassportActivity's static canlock flag to false before each
 * startActivity, then starts the activity normally.
 */
package cn.jalnevan.passport.base.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.jalnevan.passport.ui.activities.PassportActivity;

public class BaseFragment extends Fragment{
    @Override
    public void startActivity(Intent intent) {
        PassportActivity.canlock = false;
        super.startActivity(intent);
    }
}
