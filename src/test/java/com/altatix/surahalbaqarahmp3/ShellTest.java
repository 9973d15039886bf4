/*
 * Checks the app's surface under Robolectric: the first screen and its controls, the about screen,
 * the store link, the current-track toast, the aspect-ratio image view and the Glide decode
 * setting. Each screen test launches through AppHost and drives menu items with shadow clicks. The
 * store-link test registers fake activities per link scheme through handle, so which link opens
 * depends on which schemes some activity takes and on the device manufacturer.
 */
package com.altatix.surahalbaqarahmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ShellTest
{
	private final AppHost host = new AppHost();

	@Test
	public void startShowsTheTracksScreenWithItsControls() throws Exception
	{
		final Activity activity = host.launch().get();
		assertTrue(activity instanceof Audio133902);
		assertEquals("Tracks", activity.getTitle().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// At start the play button shows, pause is hidden and the total time reads 0:00.
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
	}

	@Test
	public void aboutShowsItsTextsAndUpClosesIt() throws Exception
	{
		final Activity activity = host.launch().get();
		shadowOf(activity).clickMenuItem(R.id.about);
		final Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(AndromoAboutActivity.class.getName(), started.getComponent().getClassName());

		// The about activity is built from the started intent, as the platform would; setup runs
		// it through create, start and resume.
		final Activity about = Robolectric.buildActivity(AndromoAboutActivity.class, started).setup().get();
		assertEquals("About Audio Player", about.getActionBar().getTitle().toString());
		assertEquals("Version 5.0.7", text(about, R.id.app_version));
		assertEquals("Developed by Example Studio", text(about, R.id.app_developer));
		assertEquals("Build 5.0.7/419", text(about, R.id.build_version));
		assertEquals("Copyright 2017", text(about, R.id.copyright));
		// Up finishes the about screen.
		shadowOf(about).clickMenuItem(android.R.id.home);
		assertTrue(about.isFinishing());
	}

	@Test
	public void storeLinkOpensTheStoreThatTheDeviceHas() throws Exception
	{
		final Activity activity = host.launch().get();
		// With activity checks on, starting an intent that no registered activity takes throws, so
		// the app's fallback link is the one that opens.
		shadowOf(host.app).checkActivities(true);
		// Only http links have a taker at first, so the store's own scheme fails and the web link
		// is used.
		handle(new ComponentName("web.browser", "web.browser.Main"), "http");

		// No store app takes market:// links: the web page opens instead.
		shadowOf(activity).clickMenuItem(R.id.store_link);
		assertEquals("http://play.google.com/store/apps/details?id=com.altatix.surahalbaqarahmp3",
				shadowOf(host.app).getNextStartedActivity().getDataString());

		// A store app takes them.
		handle(new ComponentName("store.app", "store.app.Details"), "market");
		shadowOf(activity).clickMenuItem(R.id.store_link);
		assertEquals("market://details?id=com.altatix.surahalbaqarahmp3",
				shadowOf(host.app).getNextStartedActivity().getDataString());

		// Amazon devices go to Amazon's store, whose app is missing here: its web page opens.
		ShadowBuild.setManufacturer("Amazon");
		// With this manufacturer the app switches to another store's link scheme, which neither
		// registered activity takes, so that store's web page opens.
		shadowOf(activity).clickMenuItem(R.id.store_link);
		assertEquals("http://www.amazon.com/gp/mas/dl/com.altatix.surahalbaqarahmp3",
				shadowOf(host.app).getNextStartedActivity().getDataString());
	}

	@Test
	public void goToCurrentTrackShowsItsToast() throws Exception
	{
		final Activity activity = host.launch().get();
		// Nothing is playing after launch, so the item only toasts.
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aspectRatioImageViewSizesFromTheDrawable()
	{
		final AspectRatioImageView view = new AspectRatioImageView(host.app,
				Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width").build());
		view.setImageDrawable(new BitmapDrawable(host.app.getResources(),
				Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// A 200 by 100 bitmap measured at an exact width of 300 gives 300 × 100 / 200 = 150.
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void glideConfigurationPrefersArgb8888() throws Exception
	{
		// Read by reflection from Glide's private field on the instance Glide.get builds for the
		// app.
		final Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(host.app)));
	}

	/** Installs an activity that views links of the scheme. */
	private void handle(final ComponentName activity, final String scheme) throws Exception
	{
		shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(activity);
		final IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		// CATEGORY_DEFAULT is needed because the platform adds it to implicit intents passed to
		// startActivity.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(activity, filter);
	}

	private static String text(final Activity activity, final int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
