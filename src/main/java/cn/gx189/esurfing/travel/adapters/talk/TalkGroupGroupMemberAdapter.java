/*
 * Groups a list of members into an expandable list keyed by the first character that the shared
 * assort helper reports for each nickname, and opens a member's profile when a row is tapped. The
 * constructor stores the members and starts a fresh static assort. reloadListView must then be
 * called to fill groupList and groupDataList; until then getGroupCount returns zero. Group and
 * child lookups go through groupList to find the key and through groupDataList to find that key's
 * members, so the two must stay in step.
 */
package cn.gx189.esurfing.travel.adapters.talk;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.altalix.android.utils.Px2Dip;
import cn.com.altalix.android.utils.SXStringUtils;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.controllers.member.OthersMemberInfoActivity;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.utils.pinyin.LanguageComparatorCN;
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

public class TalkGroupGroupMemberAdapter extends BaseExpandableListAdapter{
	
	/**
	 * Static, so getAssort gives the list of the most recently built adapter, which reloadListView
	 * adds to.
	 */
	private static TalkGroupGroupMemberPinyinList assort = new TalkGroupGroupMemberPinyinList();
	
	/**
	 * Group keys in display order. Each key appears once, added the first time a member with that
	 * first character is seen.
	 */
	private List<String> groupList = new ArrayList<String>();
	/**
	 * Members for each key in groupList, kept in the order they were taken from mBeans and not
	 * sorted within a group.
	 */
	private Map<String, List<MemberModel>> groupDataList = new HashMap<String, List<MemberModel>>();
	private LanguageComparatorCN cnSort = new LanguageComparatorCN();
	
	private Context mContext;
	private LayoutInflater inflater;
	
	private List<MemberModel> mBeans;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	
	public TalkGroupGroupMemberAdapter(Context context,List<MemberModel> mBeans) {
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		this.mBeans = mBeans;
		assort = new TalkGroupGroupMemberPinyinList();
		
		this.imageLoader = ImageLoader.getInstance();
		this.options = (new DisplayImageOptions.Builder())
			.showImageForEmptyUri(R.drawable.head_face_default2x)
			.showImageOnFail(R.drawable.head_face_default2x)
			.cacheOnDisc(true)
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.displayer(new RoundedBitmapDisplayer(Px2Dip.dip2px(context, 90))).build();
	}
	
	/**
	 * Appends every member of mBeans. The nickname goes into the static assort list, and the
	 * member goes into the bucket for its first character; the bucket and its group key are
	 * created on first sight. Two nicknames that share a first character become two children of
	 * one group. Nothing is cleared first, so each call adds the whole list again. The assort list
	 * and the key list are re-sorted with cnSort, and the view refreshed, after every member.
	 */
	public void reloadListView() {
		for (final MemberModel memberModel : mBeans) {
			assort.getHashList().add(memberModel.getNickname());
			final String firstChar = assort.getFirstChar(memberModel.getNickname());
			if (groupDataList.containsKey(firstChar)) {
				groupDataList.get(firstChar).add(memberModel);
			} else {
				List<MemberModel> tmp = new ArrayList<MemberModel>();
				tmp.add(memberModel);
				groupList.add(firstChar);
				groupDataList.put(firstChar, tmp);
			}
			assort.getHashList().sortKeyComparator(cnSort);
			Collections.sort(groupList,cnSort);
			notifyDataSetChanged();
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Resolves the group key by position, then indexes that key's member list; a position past
		// either list throws IndexOutOfBoundsException.
		return groupDataList.get(groupList.get(groupPosition)).get(
				childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Recycled rows keep their ViewHolder in the view tag, so findViewById runs only when a row is
	 * first inflated.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final MemberModel model = (MemberModel)getChild(groupPosition, childPosition);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_session_group_members, null);
			holder.tv_loginname = (TextView) convertView.findViewById(R.id.tv_loginname);
			holder.image_headface = (ImageView) convertView.findViewById(R.id.image_headface);
			holder.image_select = (ImageView) convertView.findViewById(R.id.image_select);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tv_loginname.setText(model.getNickname());
		// With no avatar URI or a failed load, options shows the default head image instead.
		this.imageLoader.displayImage(model.getAvatar(), holder.image_headface, options);
		
		// The listener is replaced on every bind, so a recycled row opens the member it now shows,
		// passing its memberid as a string extra.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,OthersMemberInfoActivity.class);
				intent.putExtra("memberid", SXStringUtils.toString(model.getMemberid()));
				mContext.startActivity(intent);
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
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Only the key text changes between binds, so a recycled header view is reused as it is.
		if (convertView == null){
			convertView = inflater.inflate(R.layout.item_session_list_group_members, null);
			convertView.setClickable(true);
		}
		TextView textView = (TextView) convertView.findViewById(R.id.number);
		textView.setText((String)getGroup(groupPosition));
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

	/**
	 * Returns the instance made by the latest constructor call, not one tied to a particular
	 * adapter.
	 */
	public static TalkGroupGroupMemberPinyinList getAssort() {
		return assort;
	}
	
	class ViewHolder {
		TextView tv_loginname;
		ImageView image_headface;
		ImageView image_select;
	}
}
