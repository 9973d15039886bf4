package com.altatix.surahalbaqarahmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part under Robolectric, as Android would: launches the manifest's launcher activity, keeps
 * one instance of each bound service and hands its binder to bindService, and runs the services that the app
 * starts (an IntentService's work runs here on the calling thread, so a run ends when its work is done).
 */
final class AppHost
{
	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, Service> services = new HashMap<>();

	AppHost()
	{
		bindable(AudioService.class, "com.altatix.surahalbaqarahmp3.audio.action.START", AudioService.ACTION_PLAY);
		bindable(AudioCacheService.class, "com.altatix.surahalbaqarahmp3.AudioCache.action.START");
	}

	/** Creates the service once and hands its binder to each bind with one of the actions. */
	private void bindable(final Class<? extends Service> cls, final String... actions)
	{
		final ServiceController<? extends Service> controller = Robolectric.buildService(cls).create();
		services.put(cls, controller.get());
		final ComponentName name = new ComponentName(app, cls);
		final IBinder binder = controller.get().onBind(new Intent(app, cls));
		for (final String action : actions)
		{
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, cls), name,
					binder);
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(final Class<T> cls)
	{
		return (T) services.get(cls);
	}

	/** Starts the MAIN/LAUNCHER activity that the manifest names, runs what it starts and returns it. */
	ActivityController<? extends Activity> launch() throws ClassNotFoundException
	{
		final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		final List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
		final Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		final ActivityController<? extends Activity> controller =
				Robolectric.buildActivity(cls, main.setClassName(app, cls.getName())).setup();
		settle();
		return controller;
	}

	/** Runs every service start that is pending, and what those starts lead to, until all is quiet. */
	void settle()
	{
		for (int round = 0; round < 50; round++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			final Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null)
			{
				return;
			}
			run(intent);
		}
	}

	/** Delivers one service start as Android would. */
	void run(final Intent intent)
	{
		try
		{
			final Class<? extends Service> cls =
					Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			final Service bound = services.get(cls);
			if (bound != null)
			{
				bound.onStartCommand(intent, 0, 1);
			}
			else if (IntentService.class.isAssignableFrom(cls))
			{
				final ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
				final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(controller.get(), intent);
				controller.destroy();
			}
			else
			{
				Robolectric.buildService(cls, intent).create().startCommand(0, 1);
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
