package com.altatix.surahalbaqarahmp3;

/**
 * Application-wide services, created once when the application starts.
 */
final class ServiceSingletons
{
	static final class Holder
	{
		static final ServiceSingletons INSTANCE = new ServiceSingletons();
	}
}
