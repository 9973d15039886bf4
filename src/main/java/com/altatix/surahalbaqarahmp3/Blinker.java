package com.altatix.surahalbaqarahmp3;

import android.os.Handler;

/**
 * Runs an action every interval while running. The owner posts task and sets running; task posts itself
 * again after each run until running is cleared.
 */
final class Blinker
{
	final Handler handler = new Handler();
	final long interval = 500L;
	boolean running;
	final Runnable task;

	Blinker(final Runnable action)
	{
		task = new Runnable()
		{
			@Override
			public void run()
			{
				action.run();
				if (running)
				{
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
