/*
 * Routes a PreferenceActivity's content, menu, title and action bar through an AppCompatDelegate
 * so the screen can use a support ActionBar. One delegate is created lazily by getDelegate and
 * reused by every method. Each lifecycle override runs the framework method first and then
 * forwards the same event to the delegate. The exception is onCreate, which feeds the delegate
 * before the superclass.
 */
package cn.jalnevan.app;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate delegate;

    /**
     * Creates the delegate on first use with a null callback and caches it, so every call in the
     * class reaches the same instance.
     */
    private AppCompatDelegate getDelegate(){
        return this.delegate == null ? this.delegate = AppCompatDelegate.create(this, null) : this.delegate;
    }

    public void addContentView(View v, ViewGroup.LayoutParams params) {
        this.getDelegate().addContentView(v, params);
    }

    public MenuInflater getMenuInflater() {
        return this.getDelegate().getMenuInflater();
    }

    public ActionBar getSupportActionBar() {
        return this.getDelegate().getSupportActionBar();
    }

    public void invalidateOptionsMenu() {
        this.getDelegate().invalidateOptionsMenu();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.getDelegate().onConfigurationChanged(newConfig);
    }

    protected void onCreate(Bundle savedInstanceState) {
        // The view factory is installed and the delegate created before super.onCreate, so views
        // inflated during the superclass setup already go through AppCompat.
        this.getDelegate().installViewFactory();
        this.getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    protected void onDestroy() {
        super.onDestroy();
        this.getDelegate().onDestroy();
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.getDelegate().onPostCreate(savedInstanceState);
    }

    protected void onPostResume() {
        super.onPostResume();
        this.getDelegate().onPostResume();
    }

    protected void onStop() {
        super.onStop();
        this.getDelegate().onStop();
    }

    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Also puts the new title on the delegate's action bar, not only on the framework title.
        this.getDelegate().setTitle(title);
    }

    public void setContentView(int layoutResID) {
        this.getDelegate().setContentView(layoutResID);
    }

    public void setContentView(View view) {
        this.getDelegate().setContentView(view);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        this.getDelegate().setContentView(view, params);
    }
}
