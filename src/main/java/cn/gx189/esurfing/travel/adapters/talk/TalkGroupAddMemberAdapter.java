/*
 * Shows contacts for choosing new members in an expandable list grouped by the first character of
 * each name. The constructor takes keyMaps, which maps a number to a display name. It files each
 * number under the group getFirstChar gives for that name and sorts the group titles with
 * LanguageComparatorCN. Children inside a group keep the map's key iteration order. reLoadView
 * marks the numbers that belong to mBeans members, and the caller's selectMap holds a selected
 * flag per number, toggled by tapping a row.
 */
package cn.gx189.esurfing.travel.adapters.talk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.utils.pinyin.LanguageComparatorCN;
import cn.gx189.esurfing.travel.utils.pinyin.TalkGroupGroupMemberPinyinList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TalkGroupAddMemberAdapter extends BaseExpandableListAdapter {
	private Map<String, String> keyMaps;
	private List<MemberModel> mBeans;
	private LayoutInflater inflater;
	private Context mContext;
	private List<String> registPhones;
	private Map<String, Boolean> selectMap;
	private Map<String,List<String>> groupDataList = new HashMap<String, List<String>>(); 
    private List<String> groupList = new ArrayList<String>();
    /**
     * This field is static, so each new adapter replaces it, and getAssort returns the one built
     * by the most recently constructed adapter.
     */
    private static TalkGroupGroupMemberPinyinList assort;
    private LanguageComparatorCN cnSort = new LanguageComparatorCN();
    
	public TalkGroupAddMemberAdapter(Context mContext, Map<String, String> keyMaps, List<MemberModel> mBeans,Map<String, Boolean> selectMap) {
		this.mContext = mContext;
		this.keyMaps = keyMaps;
		this.mBeans = mBeans;
		this.selectMap = selectMap;
		inflater = LayoutInflater.from(mContext);
		registPhones = new ArrayList<String>();
		assort = new TalkGroupGroupMemberPinyinList();
		Set<String> keys = keyMaps.keySet();
		// When two numbers give the same first character, the first one creates the group's list
		// and adds the title to groupList, and the second is appended to that list. Each title
		// therefore appears once.
		for(String str:keys) {
			assort.getHashList().add(keyMaps.get(str));
			String firstLater = assort.getFirstChar(keyMaps.get(str));
			if(groupDataList.containsKey(firstLater)){
				groupDataList.get(firstLater).add(str);
			}
			else{
				List<String> tmp = new ArrayList<String>();
				tmp.add(str);
				groupList.add(firstLater);
				groupDataList.put(firstLater, tmp);
			}
		}
		//拼音首字母比较排序
		assort.getHashList().sortKeyComparator(cnSort);
		Collections.sort(groupList,cnSort);
	}
	public void reLoadView() {
		// The list is rebuilt from scratch on each call, so a member removed from mBeans loses its
		// mark on the next reload.
		registPhones.clear();
		for(MemberModel item:mBeans){
			registPhones.add(item.getMobile());
		}
		this.notifyDataSetChanged();
	}
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// A child is the number string, not a model; the row's name is looked up in keyMaps.
		return groupDataList.get(groupList.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final String number = (String) getChild(groupPosition, childPosition);
		ViewHolder holder;
		if(convertView==null){
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_session_add_member_list,
					null);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.image_headface = (ImageView) convertView
					.findViewById(R.id.image_headface);
			holder.image_select = (ImageView) convertView
					.findViewById(R.id.image_select);
			holder.tv_mobile = (TextView) convertView.findViewById(R.id.tv_mobile);
			holder.tv_register = (TextView) convertView
					.findViewById(R.id.tv_register);
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();
		holder.tv_name.setText(keyMaps.get(number));
		// Numbers held by mBeans members show the register label and the default head face; all
		// others show the normal member image.
		if (registPhones.contains(number)) {
			holder.tv_register.setVisibility(View.VISIBLE);
			holder.image_headface
					.setBackgroundResource(R.drawable.head_face_default2x);
		} else {
			holder.tv_register.setVisibility(View.GONE);
			holder.image_headface.setBackgroundResource(R.drawable.member_normal2x);
		}
		// When selectMap is given, it must hold an entry for every number, because its Boolean is
		// unboxed both here and in the click handler.
		if (selectMap != null)
			holder.image_select
					.setVisibility(selectMap.get(number)?View.VISIBLE:View.GONE);
		holder.tv_mobile.setText(number);
		final ViewHolder holder1 = holder;
		// The listener is replaced on every bind, so it toggles the number this row shows now. It
		// updates the check mark directly, without notifyDataSetChanged.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectMap.put(number, !selectMap.get(number));
				holder1.image_select
						.setVisibility(selectMap.get(number)?View.VISIBLE:View.GONE);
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

	public static TalkGroupGroupMemberPinyinList getAssort(){
		return assort;
	}
	
	private class ViewHolder {
		TextView tv_name;
		ImageView image_headface;
		TextView tv_register;
		ImageView image_select;
		TextView tv_mobile;
	}
}
