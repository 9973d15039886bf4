/*
 * Application subclass that installs multidex in attachBaseContext. On creation it caches its
 * resources and application context in static fields, then touches the settings singletons, runs
 * StartupConfig.init, and touches the service singletons, in that order.
 */
package com.altatix.surahalbaqarahmp3;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication
{
	private static Resources resources;
	private static Context context;
	private a squareupDefault;

	/** @return the application context, once the application is created. */
	static Context getAppContext()
	{
		return context;
	}

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		// MultiDex.install has to run here, before any class from a secondary dex file is loaded.
		MultiDex.install(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		squareupDefault = a.a;
		resources = getResources();
		context = getApplicationContext();

		// Touch the singletons so they are created at startup
		SettingsSingletons firstSettings = SettingsSingletons.Holder.INSTANCE;
		SettingsSingletons secondSettings = SettingsSingletons.Holder.INSTANCE;
		SettingsSingletons thirdSettings = SettingsSingletons.Holder.INSTANCE;
		SettingsSingletons fourthSettings = SettingsSingletons.Holder.INSTANCE;

		// Runs after the settings singletons exist and before the service singletons are touched.
		StartupConfig.init();

		ServiceSingletons firstService = ServiceSingletons.Holder.INSTANCE;
		ServiceSingletons secondService = ServiceSingletons.Holder.INSTANCE;
	}

}
