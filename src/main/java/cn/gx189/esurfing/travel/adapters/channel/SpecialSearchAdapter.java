/*
 * Reuses the special rows for search results, giving every cover the full row width and a fixed
 * 120dp height converted to pixels for the device.
 */
package cn.gx189.esurfing.travel.adapters.channel;

import android.content.Context;
import android.widget.RelativeLayout;

import cn.com.altalix.android.utils.Px2Dip;
import cn.gx189.esurfing.travel.model.SpecialModel;

import java.util.List;

/**
 * 专题搜索结果：与专题列表相同的行，封面高 120dp。
 */
public class SpecialSearchAdapter extends ChannelSpecialAdapter {

	public SpecialSearchAdapter(Context context, List<SpecialModel> objects) {
		super(context, objects, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Px2Dip.dip2px(context, 120)));
	}
}
