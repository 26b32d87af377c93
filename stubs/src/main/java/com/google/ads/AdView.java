package com.google.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.TextView;

/**
 * Stand-in for the ad SDK's banner: it reaches no ad network and shows the keywords of the
 * request it loads in place of an ad.
 */
public class AdView extends TextView {

	/**
	 * The size and ad unit id are ignored here, unlike the SDK, which requests an ad of that size
	 * for that unit.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
		setText(TextUtils.join(", ", request.keywords));
	}
}
