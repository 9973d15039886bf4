// Stand-in for the support library's RecyclerView: a plain vertical scrolling list over android.widget.ScrollView
// that creates and binds one holder per item whenever its adapter's data changes.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Unlike the library, nothing is recycled or created lazily: every item's view stays in the layout
 * even when off screen, all holders are rebuilt on each change, and setHasFixedSize is ignored.
 */
public class RecyclerView extends ScrollView
{
	public static final int NO_POSITION = -1;

	final LinearLayout rows;
	private Adapter adapter;
	private LinearLayoutManager layoutManager;

	public RecyclerView(Context context)
	{
		this(context, null);
	}

	public RecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setHasFixedSize(boolean hasFixedSize)
	{
	}

	public void setLayoutManager(LinearLayoutManager layoutManager)
	{
		this.layoutManager = layoutManager;
		layoutManager.recyclerView = this;
	}

	public Adapter getAdapter()
	{
		return adapter;
	}

	public void setAdapter(Adapter adapter)
	{
		if (this.adapter != null)
		{
			this.adapter.recyclerView = null;
		}
		this.adapter = adapter;
		if (adapter != null)
		{
			adapter.recyclerView = this;
		}
		bindRows();
	}

	@SuppressWarnings("unchecked")
	void bindRows()
	{
		rows.removeAllViews();
		if (adapter == null)
		{
			return;
		}
		final int count = adapter.getItemCount();
		for (int i = 0; i < count; i++)
		{
			final ViewHolder holder = adapter.onCreateViewHolder(rows, adapter.getItemViewType(i));
			holder.position = i;
			adapter.onBindViewHolder(holder, i);
			rows.addView(holder.itemView);
		}
	}

	public abstract static class Adapter<VH extends ViewHolder>
	{
		RecyclerView recyclerView;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public int getItemViewType(int position)
		{
			return 0;
		}

		public final void notifyDataSetChanged()
		{
			if (recyclerView != null)
			{
				recyclerView.bindRows();
			}
		}
	}

	public abstract static class ViewHolder
	{
		public final View itemView;
		int position = NO_POSITION;

		public ViewHolder(View itemView)
		{
			this.itemView = itemView;
		}

		public final int getAdapterPosition()
		{
			return position;
		}
	}
}
