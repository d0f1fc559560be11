/*
 * Resolves theme attributes against a context's theme, following references to the final value,
 * and turns them into colours or resource ids; 0 is the answer for anything the theme does not
 * set.
 */
package com.ixtato.naywamitegovuanguosept;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v7.content.res.AppCompatResources;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource a theme attribute points to, 0 when the theme does not set it. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// The true argument follows references, so an attribute that points at another attribute
		// or resource ends at the final value.
		if (context.getTheme().resolveAttribute(attr, value, true))
			return value.resourceId;
		return 0;
	}

	/** The context with the given theme (overlay) applied over its own. */
	public static Context wrap(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	public static int getControlColor(Context context) {
		// 0 when the theme sets no primary text colour.
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text colour, else the active colour at half its opacity. */
	public static int getInactiveColor(Context context, int activeColor) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true))
			return toColor(context, value);
		// Keeps the RGB bits and halves the alpha. Example: 0xFF336699 has alpha 255, and 255 / 2
		// = 127, so the result is 0x7F336699.
		return (activeColor & 0x00FFFFFF) | ((Color.alpha(activeColor) / 2) << 24);
	}

	/** The colour of a theme attribute (the default colour of a colour state list), 0 when unset. */
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true))
			return toColor(context, value);
		return 0;
	}

	private static int toColor(Context context, TypedValue value) {
		// A colour stored inline in the theme is used as it is.
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
			return value.data;
		if (value.resourceId != 0) {
			// Otherwise the value names a colour resource. It is read as a state list so that
			// selector colours also work, and the list's default colour is returned.
			ColorStateList list = AppCompatResources.getColorStateList(context, value.resourceId);
			if (list != null)
				return list.getDefaultColor();
		}
		return 0;
	}
}
