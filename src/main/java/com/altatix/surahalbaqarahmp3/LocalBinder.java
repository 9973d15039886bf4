package com.altatix.surahalbaqarahmp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service hands to its clients; it holds the service weakly.
 */
public class LocalBinder<T> extends Binder
{
	final WeakReference<T> serviceReference;

	public LocalBinder(final T service)
	{
		serviceReference = new WeakReference<>(service);
	}
}
