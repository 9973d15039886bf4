// Stand-in for the ad part: no ad service runs here, so no ad is shown and its layout is hidden.
package com.altatix.surahalbaqarahmp3;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class StartupConfig
{
	/** Nothing to set up: there is no ad service. */
	static void init()
	{
	}

	/** Nothing to reset: there is no ad service. */
	static void reset()
	{
	}

	/** Shows no ad and hides the layout that would hold it. */
	static void loadContentAd(Activity activity, LinearLayout layout)
	{
		if (layout != null)
		{
			layout.setVisibility(View.GONE);
		}
	}
}
