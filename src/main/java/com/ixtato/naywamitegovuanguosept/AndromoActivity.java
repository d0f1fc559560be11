/*
 * Gives every screen the same creation sequence: the layout is set inside onCreate, and after
 * creation the theme's primary colour is passed to onColorsChanged when the subclass opts in
 * through shouldApplyTheme. Subclasses supply the layout, title, type and class list; the other
 * hooks have defaults that do nothing or defer to the platform.
 */
package com.ixtato.naywamitegovuanguosept;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view through setLayout() and hands the theme colours,
 * the title and the ads on to its subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses look up their views right after super.onCreate, so the layout is set here.
		setLayout();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// -1 as foreground lets the subclass take its colour from the toolbar theme.
		if (shouldApplyTheme())
			onColorsChanged(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
	}

	/**
	 * Falls back to the window title when the theme provides no support action bar, so the title
	 * shows either way.
	 */
	protected void setActivityTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(resId);
		else
			setTitle(resId);
	}

	protected abstract void setLayout();

	public void updateAds() {
		AdHelper.refresh();
	}

	protected boolean shouldApplyTheme() {
		return false;
	}

	protected void onColorsChanged(int backgroundColor, int foregroundColor) {
	}

	/**
	 * The inflater is not used here; the default only returns what the platform's
	 * onCreateOptionsMenu returns, and a subclass that inflates a menu overrides it.
	 */
	protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	public abstract String[] getActivityClasses();

	protected abstract String getActivityType();

	protected abstract String getActivityTitle();

	/**
	 * Tells whether a named theme is to be applied: "none" (or no name) means it is not.
	 */
	public static class ThemeChecker {
		public boolean check(Activity activity, String themeName) {
			// The match is case-sensitive: "none", "" and null give false, while "None" or "dark"
			// give true; the activity argument is not consulted.
			return themeName != null && themeName.length() > 0 && !"none".equals(themeName);
		}
	}
}
