/*
 * A page drives a PassportActivity: subclasses decide what home, search, add, back and activity
 * results do. openPage and openHeader hand the chosen fragment to the activity together with this
 * page. T is the main content fragment type; V is the header fragment type, which must also
 * implement PageMarker.
 */
package app.page.base;

import kotlin.jvm.internal.Intrinsics;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import cn.jalnevan.passport.ui.activities.PassportActivity;

import app.page.detail.PageContent;
import app.page.detail.PageMarker;

public abstract class BasePassportPage<T extends Fragment & PageContent, V extends Fragment & PageContent & PageMarker>
{
	/**
	 * Set once in the constructor after a non-null check, and shared by every subclass.
	 */
	public final PassportActivity<T, V> activity;

	public BasePassportPage(PassportActivity<T, V> ctx)
	{
		Intrinsics.checkNotNullParameter(ctx, "ctx");
		activity = ctx;
	}

	public abstract void showHome();

	public abstract void onSearch(String str);

	public abstract boolean canAdd();

	public abstract T getSelectedFragment();

	public abstract boolean isSearchEnabled();

	public abstract boolean onBackPressed();

	public abstract void add();

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * The transition goes to the activity unchanged, together with this page.
	 */
	public void openHeader(V fragment, int transition)
	{
		Intrinsics.checkNotNullParameter(fragment, "fragment");
		activity.switchLeftFragment(this, fragment, transition);
	}

	/**
	 * Subclasses override this to record the selection first and then call it to have the activity
	 * show the fragment.
	 */
	public void openPage(T fragment)
	{
		Intrinsics.checkNotNullParameter(fragment, "fragment");
		activity.showMainFragment(this, fragment);
	}

	/**
	 * Both hooks are empty by default; subclasses override them only when they need work on these
	 * events.
	 */
	public void onEnter()
	{
	}

	public void onPause()
	{
	}
}
