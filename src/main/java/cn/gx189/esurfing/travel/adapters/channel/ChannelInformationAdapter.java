/*
 * Shows a channel's online members by reusing ChannelReleaseBrowseAdapter unchanged, passing the
 * context and member list straight through.
 */
package cn.gx189.esurfing.travel.adapters.channel;

import android.content.Context;

import cn.gx189.esurfing.travel.model.MemberModel;

import java.util.List;

/**
 * 频道在线成员：六个头像一行，与浏览/喜欢列表相同（item_channel_information_list）。
 */
public class ChannelInformationAdapter extends ChannelReleaseBrowseAdapter {

	public ChannelInformationAdapter(Context context, List<MemberModel> objects) {
		super(context, objects);
	}
}
