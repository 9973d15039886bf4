// Stand-in for the support library's AlertDialog (c) and its Builder (c.a), over android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends android.app.AlertDialog
{
	c(Context context)
	{
		super(context);
	}

	/** The dialog's parameters, as the builder collects them. */
	public static class Params
	{
		public final Context a;
		public CharSequence f;
		CharSequence message;
		View view;
		DialogInterface.OnClickListener positive;
		DialogInterface.OnClickListener negative;
		DialogInterface.OnCancelListener cancel;

		Params(Context context)
		{
			a = context;
		}
	}

	public static class a
	{
		public final Params a;

		public a(Context context)
		{
			a = new Params(context);
		}

		/** Sets the message. */
		public a b(CharSequence message)
		{
			a.message = message;
			return this;
		}

		/** Sets the content view. */
		public a a(View view)
		{
			a.view = view;
			return this;
		}

		/** Sets the positive (OK) button. */
		public a a(DialogInterface.OnClickListener listener)
		{
			a.positive = listener;
			return this;
		}

		/** Sets the negative (Cancel) button. */
		public a b(DialogInterface.OnClickListener listener)
		{
			a.negative = listener;
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener)
		{
			a.cancel = listener;
			return this;
		}

		/** Creates the dialog. */
		public c a()
		{
			final c dialog = new c(a.a);
			if (a.f != null)
			{
				dialog.setTitle(a.f);
			}
			if (a.message != null)
			{
				dialog.setMessage(a.message);
			}
			if (a.view != null)
			{
				dialog.setView(a.view);
			}
			if (a.positive != null)
			{
				dialog.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positive);
			}
			if (a.negative != null)
			{
				dialog.setButton(BUTTON_NEGATIVE, a.a.getText(android.R.string.cancel), a.negative);
			}
			dialog.setOnCancelListener(a.cancel);
			return dialog;
		}
	}
}
