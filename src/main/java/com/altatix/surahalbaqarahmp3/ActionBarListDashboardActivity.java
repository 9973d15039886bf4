/*
 * Abstract DashboardActivity base whose subclasses must handle item clicks from adapter views.
 */
package com.altatix.surahalbaqarahmp3;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener
{
}
