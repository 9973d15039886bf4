package com.altatix.surahalbaqarahmp3;

/**
 * Base of screens that are dashboards: an AndromoActivity with no parent to go Up to.
 */
public abstract class DashboardActivity extends AndromoActivity
{
	@Override
	protected boolean isParentReachable()
	{
		return false;
	}
}
