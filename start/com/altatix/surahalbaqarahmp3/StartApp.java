/*
 * Launches the app through AppHost under native graphics, prints the visible texts of its window's
 * view tree depth first, then draws the decor view into a bitmap and writes it as PNG.
 */
package com.altatix.surahalbaqarahmp3;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (mvn -Pstart test): launches the app as Android does, prints the texts on its screen and saves a
 * screenshot to target/start-screen.png. It checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		final Activity activity = new AppHost().launch().get();
		final View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName() + " ==");
		print(root);
		// Each size is at least 1 because Bitmap.createBitmap rejects a zero width or height.
		final Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		final File file = new File("target/start-screen.png");
		// Creates the target folder in case the build has not made it yet.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
	}

	private static void print(final View view)
	{
		// A hidden view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (view instanceof Toolbar)
		{
			System.out.println("[toolbar] " + ((Toolbar) view).getTitle());
		}
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
