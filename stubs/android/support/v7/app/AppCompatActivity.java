// Stand-in for the support library's AppCompatActivity: only the members this app calls, over android.app.Activity.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity
{
	private ActionBar supportActionBar;

	public void setSupportActionBar(Toolbar toolbar)
	{
		setActionBar(toolbar);
		supportActionBar = null;
	}

	public ActionBar getSupportActionBar()
	{
		if (supportActionBar == null && getActionBar() != null)
		{
			supportActionBar = new ActionBar(getActionBar());
		}
		return supportActionBar;
	}

	public Object onRetainCustomNonConfigurationInstance()
	{
		return null;
	}
}
