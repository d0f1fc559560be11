// Ad-service stand-in: no ad network is rebuilt. The ad layout stays empty and hidden.
package com.ixtato.naywamitegovuanguosept;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {

	private AdHelper() {
	}

	public static void setupAds(Activity activity, LinearLayout adLayout) {
		if (adLayout == null)
			return;
		adLayout.removeAllViews();
		adLayout.setVisibility(View.GONE);
	}

	public static void refresh() {
		// no ads to refresh
	}
}
