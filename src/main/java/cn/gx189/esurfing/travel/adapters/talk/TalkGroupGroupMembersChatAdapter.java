/*
 * Groups member names under a first-character key from the pinyin helper, keeping an ordered key
 * list and a map from each key to its names. The constructor does all the grouping once, and the
 * expandable-list callbacks then index the sorted key list and look up that key's names. Rows show
 * only text and a placeholder image, and no row can be selected.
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
import cn.gx189.esurfing.travel.utils.pinyin.LanguageComparatorCN;
import cn.gx189.esurfing.travel.utils.pinyin.TalkGroupGroupMemberPinyinList;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The names of the members in a group call, grouped under the first letter of each name.
 */
public class TalkGroupGroupMembersChatAdapter extends BaseExpandableListAdapter {

	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private TalkGroupGroupMemberPinyinList assort = new TalkGroupGroupMemberPinyinList();
	private List<String> groupList = new ArrayList<String>();
	/**
	 * Each key in groupList has exactly one entry here, holding its names in the order they were
	 * given.
	 */
	private Map<String, List<String>> groupDataList = new HashMap<String, List<String>>();

	public TalkGroupGroupMembersChatAdapter(Context context, List<String> names, ImageLoader imageLoader,
			DisplayImageOptions options) {
		this.inflater = LayoutInflater.from(context);
		this.imageLoader = imageLoader;
		this.options = options;
		// When two names map to the same key, the key is added only once and both names go into
		// its list in input order; a name given twice is kept twice.
		for (String name : names) {
			String firstChar = assort.getFirstChar(name);
			if (!groupDataList.containsKey(firstChar)) {
				groupList.add(firstChar);
				groupDataList.put(firstChar, new ArrayList<String>());
			}
			groupDataList.get(firstChar).add(name);
		}
		// Only the keys are sorted; the names under each key stay in input order.
		Collections.sort(groupList, new LanguageComparatorCN());
	}

	@Override
	public int getGroupCount() {
		return groupList.size();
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
	public Object getChild(int groupPosition, int childPosition) {
		return groupDataList.get(groupList.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, and these stay stable because both lists are never changed after the
		// constructor.
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_session_list_group_members, null);
		}
		((TextView) convertView.findViewById(R.id.number)).setText((String) getGroup(groupPosition));
		// A recycled header view is reused as it is, and only its text is reset.
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_session_group_members, null);
		}
		((TextView) convertView.findViewById(R.id.tv_loginname)).setText((String) getChild(groupPosition, childPosition));
		// Only names are known here, so each row shows the empty-address image of the options.
		imageLoader.displayImage(null, (ImageView) convertView.findViewById(R.id.image_headface), options);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Names are shown for reading only; tapping a child does nothing.
		return false;
	}
}
