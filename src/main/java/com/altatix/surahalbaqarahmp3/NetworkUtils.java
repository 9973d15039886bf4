package com.altatix.surahalbaqarahmp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils
{
	private static NetworkInfo activeNetwork()
	{
		final ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}

	/** @return true if a network is available to connect through. */
	static boolean isAvailable()
	{
		final NetworkInfo info = activeNetwork();
		return info != null && info.isAvailable();
	}

	/** @return true if a network is connected. */
	static boolean isConnected()
	{
		final NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}
}
