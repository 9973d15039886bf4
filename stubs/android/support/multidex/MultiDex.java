// Stand-in for the support library's MultiDex: this host loads every class from one class path, so there are no
// secondary dex files to install.
package android.support.multidex;

import android.content.Context;

public class MultiDex
{
	public static void install(Context context)
	{
	}
}
