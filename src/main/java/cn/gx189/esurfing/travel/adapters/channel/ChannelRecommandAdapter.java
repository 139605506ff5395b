/*
 * Builds the recommended-channels screen as an outer list whose rows each hold a title and an
 * inner ListView. For each group map, the outer adapter hands the channel list and style to a
 * fresh ChannelRecommandCellAdapter.
 */
package cn.gx189.esurfing.travel.adapters.channel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.model.ChannelModel;

import java.util.List;
import java.util.Map;

/**
 * 推荐频道分组：每组一个标题和一个不滚动的频道列表（每行三个）。
 * Each row is one group map with "title", "list" (List of ChannelModel) and "styletype"; the
 * group's channels go through ChannelRecommandCellAdapter, which draws the first row tall when
 * styletype is 1.
 */
public class ChannelRecommandAdapter extends BaseAdapter {
	private Context mContext;
	private List<Map<String, Object>> mBeans;

	public ChannelRecommandAdapter(Context context, List<Map<String, Object>> objects) {
		this.mContext = context;
		this.mBeans = objects;
	}

	@Override
	public int getCount() {
		return mBeans.size();
	}

	@Override
	public Map<String, Object> getItem(int position) {
		return mBeans.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class ViewHolder {
		TextView tv_title;
		ListView listview;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_channel_recommand_list, null);
			holder = new ViewHolder();
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.listview = (ListView) convertView.findViewById(R.id.listview);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> group = getItem(position);
		holder.tv_title.setText((String) group.get("title"));
		// A new cell adapter is made on every getView, so a recycled row always shows the current
		// group's channels. The unchecked cast fails only when the row is drawn if "list" holds
		// another type.
		ChannelRecommandCellAdapter cellAdapter = new ChannelRecommandCellAdapter(mContext, (List<ChannelModel>) group.get("list"));
		// Unboxing happens here, so a group map without "styletype" throws NullPointerException.
		cellAdapter.styletype = (Integer) group.get("styletype");
		holder.listview.setAdapter(cellAdapter);
		return convertView;
	}
}
