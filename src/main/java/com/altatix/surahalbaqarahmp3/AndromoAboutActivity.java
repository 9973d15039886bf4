package com.altatix.surahalbaqarahmp3;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity
{
	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_layout);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The layout may lack a toolbar; then none is installed here, and getSupportActionBar
		// below depends on the theme and may return null.
		if (toolbar != null)
		{
			setSupportActionBar(toolbar);
		}

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.show();

			// Hides the icon, shows the title, and enables the home button as an up arrow, which
			// onOptionsItemSelected handles.
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			// The title resource is a format string filled with the app name.
			actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}

		final TextView appVersionTextView = (TextView) findViewById(R.id.app_version);
		if (appVersionTextView != null)
		{
			// Html.fromHtml lets the version string resource carry markup around the value from
			// AppUtils.getVersionName.
			appVersionTextView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppUtils
					.getVersionName(this))));
		}

		final TextView appDeveloperTextView = (TextView) findViewById(R.id.app_developer);
		if (appDeveloperTextView != null)
		{
			// The developer name is passed wrapped in bold tags, which fromHtml renders; the view
			// is then made visible.
			appDeveloperTextView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Studio</b>")));
			appDeveloperTextView.setVisibility(View.VISIBLE);
		}

		final TextView buildVersionTextView = (TextView) findViewById(R.id.build_version);
		if (buildVersionTextView != null)
		{
			buildVersionTextView.setText(getString(R.string.about_dialog_build_version, "5.0.7/419"));
		}

		final TextView copyrightTextView = (TextView) findViewById(R.id.copyright);
		if (copyrightTextView != null)
		{
			copyrightTextView.setText(getString(R.string.about_dialog_copyright, "2017"));
		}

		final View analyticsNoticeTextView = findViewById(R.id.analytics_notice);
		if (analyticsNoticeTextView != null)
		{
			analyticsNoticeTextView.setVisibility(View.GONE);
		}

		final View separatorTextView = findViewById(R.id.about_separator);
		if (separatorTextView != null)
		{
			separatorTextView.setVisibility(View.VISIBLE);
		}

		// Hide the Andromo label, logo and banner
		final View andromoLabel = findViewById(R.id.about_andromo);
		if (andromoLabel != null)
		{
			andromoLabel.setVisibility(View.GONE);
		}

		final View andromoLogo = findViewById(R.id.andromo_logo);
		if (andromoLogo != null)
		{
			andromoLogo.setVisibility(View.GONE);
		}

		final View andromoBanner = findViewById(R.id.andromo_banner);
		if (andromoBanner != null)
		{
			andromoBanner.setVisibility(View.GONE);
		}

		final TextView customTextView = (TextView) findViewById(R.id.custom_text);
		if (customTextView != null)
		{
			customTextView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// The home id is the up arrow: finish closes this screen, and the item is still passed on
		// to super.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

}
