// Stand-in for the support library's ActionBar: the called members, each handed to android.app.ActionBar.
package android.support.v7.app;

public class ActionBar
{
	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar)
	{
		this.bar = bar;
	}

	/** Shows the bar. */
	public void a()
	{
		bar.show();
	}

	/** Shows the title. */
	public void b()
	{
		bar.setDisplayShowTitleEnabled(true);
	}

	/** Shows or hides the home icon. */
	public void c(boolean show)
	{
		bar.setDisplayShowHomeEnabled(show);
	}

	/** Shows or hides the Up affordance. */
	public void a(boolean showHomeAsUp)
	{
		bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	/** Enables or disables the home button. */
	public void b(boolean enabled)
	{
		bar.setHomeButtonEnabled(enabled);
	}

	/** Sets the title. */
	public void a(CharSequence title)
	{
		bar.setTitle(title);
	}
}
