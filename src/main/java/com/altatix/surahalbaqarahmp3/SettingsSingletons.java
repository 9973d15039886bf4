package com.altatix.surahalbaqarahmp3;

/**
 * Application-wide settings, created once when the application starts.
 */
final class SettingsSingletons
{
	static final class Holder
	{
		static final SettingsSingletons INSTANCE = new SettingsSingletons();
	}
}
