/*
 * Static lookups of the current theme resource and the app's label through the package manager;
 * the class cannot be instantiated.
 */
package com.ixtato.naywamitegovuanguosept;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's theme and name as the package manager gives them.
 */
public final class AppInfo {

	private AppInfo() {
	}

	/** The activity's theme resource (its own or the application's), else the application's. */
	public static int getThemeId(Context context) {
		// Only an activity has a component name to look up; any other context goes straight to the
		// application's theme.
		if (context instanceof Activity) {
			try {
				// Flag 0 asks for no extra metadata, and only the theme resource of the returned
				// info is read.
				return context.getPackageManager()
						.getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
			} catch (PackageManager.NameNotFoundException e) {
				// not declared: the application's theme below
			}
		}
		return context.getApplicationInfo().theme;
	}

	/** The application label; every theme of this app carries the same name. */
	public static String getName(Context context, int themeId) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
