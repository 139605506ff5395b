/*
 * Shows members for choosing who joins a new group, in an expandable list grouped by the first
 * character of each nickname. The groups stay empty until reloadListView files mBeans into
 * groupList and groupDataList. getChild, getChildrenCount and both view methods read only those
 * two structures. Selection is stored on each MemberModel through setSelected, so it stays with
 * the model when views are recycled and is visible to any code holding the same list.
 */
package cn.gx189.esurfing.travel.adapters.talk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.altalix.android.utils.Px2Dip;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.utils.pinyin.TalkGroupGroupMemberPinyinList;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TalkGroupCreateGroupMemberChatAdapter extends BaseExpandableListAdapter {
	
	private Context mContext;
	private LayoutInflater inflater;
	private List<MemberModel> mBeans;
	//拼音对比
	private TalkGroupGroupMemberPinyinList assort;
	//组名列表
    private List<String> groupList = new ArrayList<String>();
	/**
	 * Maps each group title to its members in the order they were filed.
	 */
	private Map<String,List<MemberModel>> groupDataList = new HashMap<String, List<MemberModel>>(); 
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	public TalkGroupCreateGroupMemberChatAdapter(Context mContext,List<MemberModel>mBeans){
		assort = new TalkGroupGroupMemberPinyinList();
		this.mContext = mContext;
		inflater = LayoutInflater.from(this.mContext);
		this.mBeans =mBeans;
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.head_face_default2x)
		.showImageOnFail(R.drawable.head_face_default2x)
		.cacheOnDisc(true)
        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
        .displayer(new RoundedBitmapDisplayer(Px2Dip.dip2px(mContext, 45*2)))//圆角半径
		.build();
	}
	/**
	 * Each member's group key comes from getFirstChar of the nickname. Titles are sorted in plain
	 * String order, not with the Chinese comparator used by the add-member adapter.
	 */
	public void reloadListView(){
		for(MemberModel model:mBeans){
			String firstLater = assort.getFirstChar(model.getNickname());
			if(groupDataList.containsKey(firstLater)){
				groupDataList.get(firstLater).add(model);
			}
			else{
				List<MemberModel> tmp = new ArrayList<MemberModel>();
				tmp.add(model);
				groupList.add(firstLater);
				groupDataList.put(firstLater, tmp);
			}
			// The sort and the refresh run once per member inside the loop, so three members mean
			// three sorts. The list is fully sorted only after the last pass.
			Collections.sort(groupList);
			notifyDataSetChanged();
		}
	}
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groupDataList.get(groupList.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// A child here is the MemberModel itself, not a key.
		final MemberModel model = (MemberModel) getChild(groupPosition, childPosition);
		ViewHolder holder;
		if(convertView==null){
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_session_group_members, null);
			holder.tv_loginname = (TextView) convertView.findViewById(R.id.tv_loginname);
			holder.image_headface =(ImageView) convertView.findViewById(R.id.image_headface);
			holder.image_select =(ImageView) convertView.findViewById(R.id.image_select);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// The check mark is read from the model on every bind, so a recycled row shows the state
		// of its current member.
		holder.image_select.setVisibility(model.isSelected()?View.VISIBLE:View.GONE);
		holder.tv_loginname.setText(model.getNickname());
		imageLoader.displayImage(model.getAvatar(), holder.image_headface, options);
		final ViewHolder holder1 = holder;
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips the flag on the model, updates this row's mark at once, then
				// notifyDataSetChanged redraws every visible row.
				model.setSelected(!model.isSelected());
				holder1.image_select.setVisibility(model.isSelected()?View.VISIBLE:View.GONE);
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groupDataList.get(groupList.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.item_session_list_group_members, null);
			convertView.setClickable(true);
		}
		TextView textView = (TextView) convertView.findViewById(R.id.number);
		// 设置分组标题文本
		textView.setText((String) getGroup(groupPosition));
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	class ViewHolder{
		TextView tv_loginname;
		ImageView image_headface,image_select;
	}
}
