// Stand-in for the support library's LinearLayoutManager: scrolls the stand-in RecyclerView's rows.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/**
 * Ignores the context; scrollToPosition posts a scroll putting that row's top at the view's top.
 */
public class LinearLayoutManager
{
	RecyclerView recyclerView;

	public LinearLayoutManager(Context context)
	{
	}

	public void scrollToPosition(final int position)
	{
		if (recyclerView != null)
		{
			recyclerView.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (position >= 0 && position < recyclerView.rows.getChildCount())
					{
						recyclerView.scrollTo(0, recyclerView.rows.getChildAt(position).getTop());
					}
				}
			});
		}
	}

	public int findFirstCompletelyVisibleItemPosition()
	{
		if (recyclerView != null)
		{
			final int top = recyclerView.getScrollY();
			final int bottom = top + recyclerView.getHeight();
			for (int i = 0; i < recyclerView.rows.getChildCount(); i++)
			{
				final View row = recyclerView.rows.getChildAt(i);
				if (row.getTop() >= top && row.getBottom() <= bottom)
				{
					return i;
				}
			}
		}
		return RecyclerView.NO_POSITION;
	}
}
