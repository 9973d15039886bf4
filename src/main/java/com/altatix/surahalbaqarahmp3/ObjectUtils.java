package com.altatix.surahalbaqarahmp3;

final class ObjectUtils
{
	/** @return true if both are null or a equals b. */
	static boolean equal(final Object a, final Object b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
