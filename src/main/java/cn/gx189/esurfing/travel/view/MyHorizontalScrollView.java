package cn.gx189.esurfing.travel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import cn.gx189.esurfing.travel.adapters.talk.TalkGroupHorizontalScrollViewAdapter;
import cn.gx189.esurfing.travel.model.MemberModel;

import java.util.List;

/**
 * A horizontal strip of members: one item view from the adapter per member, side by side.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

	private LinearLayout container;

	public MyHorizontalScrollView(Context context) {
		super(context);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Shows one adapter view per member, replacing what the strip showed before. */
	public void initDatas(TalkGroupHorizontalScrollViewAdapter adapter, List<MemberModel> members) {
		if (container == null) {
			container = new LinearLayout(getContext());
			container.setOrientation(LinearLayout.HORIZONTAL);
			addView(container);
		}
		container.removeAllViews();
		for (int i = 0; i < members.size(); i++) {
			container.addView(adapter.getView(i, null, container));
		}
	}
}
