/*
 * Tracks the fragment it last opened in selectedFragment. showHome and back navigation both lead
 * to a new GeneralSettingsFragment. openPage records the fragment and broadcasts the settings icon
 * before the base class asks the activity to show it, so the field is current once the fragment
 * appears.
 */
package app.page.contract;

import kotlin.jvm.internal.Intrinsics;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import cn.jalnevan.passport.R;
import cn.jalnevan.passport.ui.activities.PassportActivity;

import app.page.base.BasePassportPage;
import app.page.detail.PageContent;
import app.page.detail.PageMarker;
import app.settings.general.GeneralSettingsFragment;

import kotlin.NotImplementedError;

/**
 * Page that only ever shows GeneralSettingsFragment. Adding and search are both reported as
 * off.
 */
public final class SettingsPassportPage<T extends Fragment & PageContent, V extends Fragment & PageContent & PageMarker>
		extends BasePassportPage<T, V>
{
	/**
	 * Null until the first openPage call.
	 */
	public T selectedFragment;

	public SettingsPassportPage(PassportActivity<T, V> context)
	{
		super(context);
		Intrinsics.checkNotNullParameter(context, "context");
	}

	@SuppressWarnings("unchecked")
	@Override
	public void openPage(T fragment)
	{
		Intrinsics.checkNotNullParameter(fragment, "fragment");
		selectedFragment = fragment;
		// The icon is broadcast before the fragment is handed to the activity.
		PassportActivity.sendChangeIconBroadcast(R.drawable.ic_settings_white_24dp);
		super.openPage(fragment);
	}

	@Override
	public void showHome()
	{
		openPage((T) new GeneralSettingsFragment());
	}

	@Override
	public void onSearch(String str)
	{
		Intrinsics.checkNotNullParameter(str, "str");
		throw new NotImplementedError("An operation is not implemented: " + "not implemented");
	}

	@Override
	public boolean canAdd()
	{
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean onBackPressed()
	{
		// Off the general screen, including while selectedFragment is still null, a new
		// GeneralSettingsFragment is opened and false is returned. true is returned only when the
		// general fragment is already showing.
		if (!(getSelectedFragment() instanceof GeneralSettingsFragment))
		{
			openPage((T) new GeneralSettingsFragment());
			return false;
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	@Override
	public T getSelectedFragment()
	{
		return selectedFragment;
	}

	@Override
	public boolean isSearchEnabled()
	{
		return false;
	}

	@Override
	public void add()
	{
		throw new NotImplementedError("An operation is not implemented: " + "not implemented");
	}
}
