// Stand-in for the support library's ActionBar: the called members, each handed to android.app.ActionBar.
package android.support.v7.app;

/**
 * Unlike the library's abstract ActionBar, only six calls exist here, each passed straight to the
 * wrapped framework bar.
 */
public class ActionBar
{
	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar)
	{
		this.bar = bar;
	}

	public void show()
	{
		bar.show();
	}

	public void setDisplayShowTitleEnabled(boolean showTitle)
	{
		bar.setDisplayShowTitleEnabled(showTitle);
	}

	public void setDisplayShowHomeEnabled(boolean showHome)
	{
		bar.setDisplayShowHomeEnabled(showHome);
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp)
	{
		bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void setHomeButtonEnabled(boolean enabled)
	{
		bar.setHomeButtonEnabled(enabled);
	}

	public void setTitle(CharSequence title)
	{
		bar.setTitle(title);
	}
}
