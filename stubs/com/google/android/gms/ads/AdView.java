// Stand-in for Google Play services Ads (AdMob) view com.google.android.gms.ads.AdView (not served here).
// A plain view inflated from XML that takes a request and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** No ad network is reached, so the view stays empty. */
	public void loadAd(AdRequest request) {
	}
}
