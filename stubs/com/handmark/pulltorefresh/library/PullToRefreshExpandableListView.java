// Stand-in for Android-PullToRefresh's PullToRefreshExpandableListView
// (com.handmark.pulltorefresh.library), a library no registry serves: a PullToRefreshBase around a
// plain ExpandableListView.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class PullToRefreshExpandableListView extends PullToRefreshBase<ExpandableListView> {

	public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ExpandableListView createRefreshableView(Context context, AttributeSet attrs) {
		// The layout's list attributes go to the list; the id stays on the wrapper.
		ExpandableListView lv = new ExpandableListView(context, attrs);
		lv.setId(android.R.id.list);
		return lv;
	}
}
