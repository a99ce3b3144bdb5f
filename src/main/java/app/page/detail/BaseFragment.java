/*
 * Only the one-argument startActivity is overridden, so only launches through it reset the flag.
 */
package app.page.detail;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import cn.jalnevan.passport.ui.activities.PassportActivity;

/**
 * Clears PassportActivity.returningFromChild before passing startActivity on to Fragment.
 */
public abstract class BaseFragment extends Fragment
{
	@Override
	public void startActivity(Intent intent)
	{
		PassportActivity.returningFromChild = false;
		super.startActivity(intent);
	}
}
