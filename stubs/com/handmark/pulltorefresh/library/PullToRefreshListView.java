// Stand-in for Android-PullToRefresh's PullToRefreshListView (com.handmark.pulltorefresh.library),
// a library no registry serves: a PullToRefreshBase around a plain ListView.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// The layout's list attributes (divider, selector...) go to the list; the id stays on the
		// wrapper.
		ListView lv = new ListView(context, attrs);
		lv.setId(android.R.id.list);
		return lv;
	}
}
