// Stand-in for the support library's PreferenceFragmentCompat, over the framework's PreferenceFragment.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		onCreatePreferences(savedInstanceState, null);
	}

	/** Called once the fragment is created, to add its preferences. */
	public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
