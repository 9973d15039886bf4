/*
 * Abstract base for list screens that handle item clicks from adapter views.
 */
package com.altatix.surahalbaqarahmp3;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener
{
}
