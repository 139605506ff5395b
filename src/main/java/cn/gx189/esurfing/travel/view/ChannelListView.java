package cn.gx189.esurfing.travel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list that measures to the full height of its rows, so it can sit inside a scrolling page.
 */
public class ChannelListView extends ListView {

	public ChannelListView(Context context) {
		super(context);
	}

	public ChannelListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChannelListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
