package app.page.detail;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import cn.jalnevan.passport.ui.activities.PassportActivity;

/**
 * Clears PassportActivity.returningFromChild before passing z0 on to Fragment.
 */
public abstract class BaseFragment extends Fragment
{
	@Override
	public void z0(Intent intent)
	{
		PassportActivity.returningFromChild = false;
		super.z0(intent);
	}
}
