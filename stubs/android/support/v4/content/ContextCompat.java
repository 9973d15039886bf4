// Stand-in for the support library's ContextCompat: the framework's own permission check (API 23 and later).
package android.support.v4.content;

import android.content.Context;

public class ContextCompat
{
	public static int checkSelfPermission(Context context, String permission)
	{
		return context.checkSelfPermission(permission);
	}
}
