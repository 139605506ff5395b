/*
 * Lists nearby points of interest by name and address, and shows a mark on the row whose PoiInfo
 * is the selected object. The adapter holds the caller's list by reference, and setSelectPoiInfo
 * redraws the rows so the mark moves.
 */
package cn.gx189.esurfing.travel.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.gx189.esurfing.travel.R;

import com.baidu.mapapi.search.core.PoiInfo;

import java.util.List;

/**
 * 位置共享：附近地点列表，选中项显示标记
 */
public class BaiduNearByAdapter extends BaseAdapter {

	private Context mContext;
	private List<PoiInfo> mBeans;
	private PoiInfo selectPoiInfo;// 选中项

	public BaiduNearByAdapter(Context context, List<PoiInfo> mBeans) {
		super();
		mContext = context;
		this.mBeans = mBeans;
	}

	@Override
	public int getCount() {
		return mBeans.size();
	}

	@Override
	public PoiInfo getItem(int position) {
		return mBeans.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		PoiInfo bean = mBeans.get(position);
		// Views are inflated and looked up once per new row; a recycled row carries its ViewHolder
		// in its tag.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_baidu_nearby, null);
			holder = new ViewHolder();
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
			holder.iv_select = (ImageView) convertView.findViewById(R.id.iv_select);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tv_name.setText(bean.name);
		holder.tv_address.setText(bean.address);
		// This is a reference comparison, so the mark appears only when the selection is the same
		// instance as the list entry; a null selection marks no row.
		holder.iv_select.setVisibility(bean == selectPoiInfo ? View.VISIBLE : View.GONE);
		return convertView;
	}

	public void setSelectPoiInfo(PoiInfo selectPoiInfo) {
		this.selectPoiInfo = selectPoiInfo;
		// Redraws the visible rows so the old mark is hidden and the new one shown.
		notifyDataSetChanged();
	}

	private class ViewHolder {
		TextView tv_name;
		TextView tv_address;
		ImageView iv_select;
	}
}
