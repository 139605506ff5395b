/*
 * Shows favourite channels with the rows of MemberChannelAdapter, adding nothing of its own beyond
 * passing the context and list to it.
 */
package cn.gx189.esurfing.travel.adapters.channel;

import android.content.Context;

import java.util.ArrayList;

import cn.gx189.esurfing.travel.adapters.member.MemberChannelAdapter;
import cn.gx189.esurfing.travel.model.ChannelModel;

/**
 * 收藏的频道：与我的频道同样的行。
 */
public class ChannelCollectorAdapter extends MemberChannelAdapter {

	public ChannelCollectorAdapter(Context context, ArrayList<ChannelModel> mBeans) {
		super(context, mBeans);
	}
}
