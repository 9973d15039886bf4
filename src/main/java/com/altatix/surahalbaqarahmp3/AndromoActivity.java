package com.altatix.surahalbaqarahmp3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the content, sets up the toolbar as the action bar with Up when a
 * parent is reachable, and offers the About and store-link items in the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	protected Toolbar toolbar;

	/** Decides whether a screen's parent activity can be navigated to. */
	static class NavigationHelper
	{
		/**
		 * @return true when the activity names a parent class to go Up to.
		 */
		boolean isReachable(final AndromoActivity activity, final String style)
		{
			final String[] parents = activity.getParentClassNamesArray();
			return parents != null && parents.length > 0;
		}

		/** Goes Up to the nearest parent class, or closes the screen. */
		void navigateUp(final AndromoActivity activity)
		{
			final String[] parents = activity.getParentClassNamesArray();
			if (parents != null && parents.length > 0)
			{
				final Intent intent = new Intent().setClassName(activity, parents[parents.length - 1]);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
			}
			activity.finish();
		}
	}

	private static final NavigationHelper NAVIGATION = new NavigationHelper();

	/** Sets the layout of the screen. */
	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Called with the toolbar color and the text color that contrasts with it. */
	protected abstract void onToolbarSwatchReady(int color, int contrastingTextColor);

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled())
		{
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null)
			{
				setSupportActionBar(toolbar);
			}
		}
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		final int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary),
				ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme)));
	}

	/** Sets the toolbar title from a string resource. */
	protected void setToolbarTitle(final int resId)
	{
		setTitle(resId);
	}

	/**
	 * Adds the common items (About, store link) to the options menu.
	 *
	 * @param showSettings Unused here: the app has no settings screen.
	 */
	protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean showSettings)
	{
		inflater.inflate(R.menu.common_options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		final int id = item.getItemId();
		if (id == android.R.id.home)
		{
			NAVIGATION.navigateUp(this);
			return true;
		}
		if (id == R.id.about)
		{
			startActivity(new Intent(this, AndromoAboutActivity.class));
			return true;
		}
		if (id == R.id.store_link)
		{
			new Market98194().runIntent(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
