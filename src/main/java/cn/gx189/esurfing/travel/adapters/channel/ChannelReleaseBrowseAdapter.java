/*
 * Shows member avatars in rows of six and makes each avatar open that member's profile. getCount
 * and getItem split the flat member list into groups by index. The constructor reads the logged-in
 * member once from BaseDataCacheManager under "KEY_LOGIN_USER". The click handlers compare each
 * tapped member against it, so the logged-in user's own avatar does nothing. With no cached login,
 * or an id of 0 or less, every avatar opens OthersMemberInfoActivity. getView reuses recycled rows
 * through a ViewHolder tag and sizes the six square slots only at inflation, but it reloads
 * avatars and reattaches listeners on every call.
 */
package cn.gx189.esurfing.travel.adapters.channel;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.altalix.android.cache.BaseDataCacheManager;
import cn.com.altalix.android.utils.Px2Dip;
import cn.com.altalix.android.utils.SXStringUtils;
import cn.com.altalix.android.utils.SXUtil;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.controllers.member.OthersMemberInfoActivity;
import cn.gx189.esurfing.travel.model.MemberModel;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

/**
 * 渠道 发布,浏览量item
 */
public class ChannelReleaseBrowseAdapter extends BaseAdapter {
    private Context mContext;
    private List<MemberModel> mBeans;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    /**
     * A snapshot taken at construction, so a later login or logout is not seen until a new adapter
     * is built.
     */
    private MemberModel loginMember;

    public ChannelReleaseBrowseAdapter(Context context, List<MemberModel> objects) {
        this.mContext = context;
        this.mBeans = objects;
        imageLoader = ImageLoader.getInstance();
        // Missing or failed URLs show the default face; avatars are cached on disk, stretched to
        // fill the slot, and drawn with a 90 dp corner radius.
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.head_face_default2x)
                .showImageOnFail(R.drawable.head_face_default2x).cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .displayer(new RoundedBitmapDisplayer(Px2Dip.dip2px(mContext, 90)))
                .build();
        loginMember = BaseDataCacheManager.getSharedInstance().getCachedObject("KEY_LOGIN_USER", MemberModel.class);
    }

    @Override
    public int getCount() {
        // Rounds up so the remainder still gets a row: 13 members give ceil(13/6) = 3 rows, the
        // last holding one member.
        return (int) Math.ceil((double)mBeans.size() / 6);
    }

    @Override
    public List<MemberModel> getItem(int position) {
        List<MemberModel> group = new ArrayList<MemberModel>();
        // Row position covers indexes 6*position to 6*position+5, with end clamped: with 13
        // members row 2 returns only index 12, and a position past the end gives an empty list.
        int start = 6*position;
        int end = 6*position + 6;
        if(end > mBeans.size()){
            end = mBeans.size();
        }
        for(int i=start; i < end;i++){
            group.add(mBeans.get(i));
        }
        return group;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class ViewHolder {
        ImageView image0;
        ImageView image1;
        ImageView image2;
        ImageView image3;
        ImageView image4;
        ImageView image5;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Six equal squares share the width left after 70 dp: if 70 dp converts to 210 px on a
        // 1080 px screen, each slot is (1080 - 210)/6 = 145 px.
        int width = (SXUtil.getScreenWidth() - Px2Dip.dip2px(mContext, 70))/6;
        final List<MemberModel> items = getItem(position);
        View v = convertView;
        if (null == v) {
            v = View.inflate(mContext, R.layout.item_channel_information_list, null);
            holder = new ViewHolder();
            holder.image0 = (ImageView) v.findViewById(R.id.image0);
            holder.image1 = (ImageView) v.findViewById(R.id.image1);
            holder.image2 = (ImageView) v.findViewById(R.id.image2);
            holder.image3 = (ImageView) v.findViewById(R.id.image3);
            holder.image4 = (ImageView) v.findViewById(R.id.image4);
            holder.image5 = (ImageView) v.findViewById(R.id.image5);
            v.setTag(holder);
            // One LayoutParams object is applied to all six slots, making each a width by width
            // square. This runs only at inflation, so a recycled row keeps the size from its first
            // layout.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)holder.image0.getLayoutParams();
            layoutParams.height =  width;
            layoutParams.width = width;
            holder.image0.setLayoutParams(layoutParams);
            holder.image1.setLayoutParams(layoutParams);
            holder.image2.setLayoutParams(layoutParams);
            holder.image3.setLayoutParams(layoutParams);
            holder.image4.setLayoutParams(layoutParams);
            holder.image5.setLayoutParams(layoutParams);
        } else {
            // A recycled row brings its holder in the tag set at inflation, so findViewById is not
            // repeated.
            holder = (ViewHolder) v.getTag();
        }
        // An image is loaded only into slots that have a member, since the last row can hold fewer
        // than six. The other slots of a recycled row are emptied.
        if (items.size() > 0) {
            // Slot 0 has no clearing branch because every row counted by getCount holds at least
            // one member.
            imageLoader.displayImage(items.get(0).getAvatar(), holder.image0, options);
        }
        if (items.size() > 1) {
            imageLoader.displayImage(items.get(1).getAvatar(), holder.image1, options);
        } else {
            // Cancelling the pending load before clearing stops a request started for the row's
            // previous contents from filling the emptied slot later.
            imageLoader.cancelDisplayTask(holder.image1);
            holder.image1.setImageDrawable(null);
        }
        if (items.size() > 2) {
            imageLoader.displayImage(items.get(2).getAvatar(), holder.image2, options);
        } else {
            imageLoader.cancelDisplayTask(holder.image2);
            holder.image2.setImageDrawable(null);
        }
        if (items.size() > 3) {
            imageLoader.displayImage(items.get(3).getAvatar(), holder.image3, options);
        } else {
            imageLoader.cancelDisplayTask(holder.image3);
            holder.image3.setImageDrawable(null);
        }
        if (items.size() > 4) {
            imageLoader.displayImage(items.get(4).getAvatar(), holder.image4, options);
        } else {
            imageLoader.cancelDisplayTask(holder.image4);
            holder.image4.setImageDrawable(null);
        }
        if (items.size() > 5) {
            imageLoader.displayImage(items.get(5).getAvatar(), holder.image5, options);
        } else {
            imageLoader.cancelDisplayTask(holder.image5);
            holder.image5.setImageDrawable(null);
        }
        // Listeners are replaced on every call, so a recycled row's handlers use this row's items
        // and not the ones it showed before.
        holder.image0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The size check keeps emptied slots inert, since their listeners are still
                // attached.
                if(items.size() > 0){
                    MemberModel member = items.get(0);
                    // With no login cached, or an id of 0 or less, any avatar opens a profile.
                    // When logged in as member 42, tapping member 42's own avatar does nothing,
                    // and any other id opens that member's profile.
                    if (loginMember == null || loginMember.getMemberid() <= 0) {
                        Intent intent = new Intent(mContext,	OthersMemberInfoActivity.class);
                        // The member id travels as a string extra named "memberid".
                        intent.putExtra("memberid", SXStringUtils.toString(member.getMemberid()));
                        mContext.startActivity(intent);
                    } else if (member.getMemberid() != loginMember.getMemberid()) {
                        Intent intent = new Intent(mContext,	OthersMemberInfoActivity.class);
                        intent.putExtra("memberid", SXStringUtils.toString(member.getMemberid()));
                        mContext.startActivity(intent);
                    }
                }
            }
        });
        holder.image1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rule as slot 0, applied to the second member of the row.
                if(items.size() > 1){
                    MemberModel member = items.get(1);
                    if (loginMember == null || loginMember.getMemberid() <= 0) {
                        Intent intent = new Intent(mContext,	OthersMemberInfoActivity.class);
                        intent.putExtra("memberid", SXStringUtils.toString(member.getMemberid()));
                        mContext.startActivity(intent);
                    } else if (member.getMemberid() != loginMember.getMemberid()) {
                        Intent intent = new Intent(mContext,	OthersMemberInfoActivity.class);
                        intent.putExtra("memberid", SXStringUtils.toString(member.getMemberid()));
                        mContext.startActivity(intent);
                    }
                }
            }
        });
        holder.image2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rule for the third member; rows with two or fewer members leave this slot
                // inert.
                if(items.size() > 2){
                    MemberModel member = items.get(2);
                    if (loginMember == null || loginMember.getMemberid() <= 0) {
                        Intent intent = new Intent(mContext,	OthersMemberInfoActivity.class);
                        intent.putExtra("memberid", SXStringUtils.toString(member.getMemberid()));
                        mContext.startActivity(intent);
                    } else if (member.getMemberid() != loginMember.getMemberid()) {
                        Intent intent = new Intent(mContext,	OthersMemberInfoActivity.class);
                        intent.putExtra("memberid", SXStringUtils.toString(member.getMemberid()));
                        mContext.startActivity(intent);
                    }
                }
            }
        });
        holder.image3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rule for the fourth member of the row.
                if(items.size() > 3){
                    MemberModel member = items.get(3);
                    if (loginMember == null || loginMember.getMemberid() <= 0) {
                        Intent intent = new Intent(mContext,	OthersMemberInfoActivity.class);
                        intent.putExtra("memberid", SXStringUtils.toString(member.getMemberid()));
                        mContext.startActivity(intent);
                    } else if (member.getMemberid() != loginMember.getMemberid()) {
                        Intent intent = new Intent(mContext,	OthersMemberInfoActivity.class);
                        intent.putExtra("memberid", SXStringUtils.toString(member.getMemberid()));
                        mContext.startActivity(intent);
                    }
                }
            }
        });
        holder.image4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rule for the fifth member of the row.
                if(items.size() > 4){
                    MemberModel member = items.get(4);
                    if (loginMember == null || loginMember.getMemberid() <= 0) {
                        Intent intent = new Intent(mContext,	OthersMemberInfoActivity.class);
                        intent.putExtra("memberid", SXStringUtils.toString(member.getMemberid()));
                        mContext.startActivity(intent);
                    } else if (member.getMemberid() != loginMember.getMemberid()) {
                        Intent intent = new Intent(mContext,	OthersMemberInfoActivity.class);
                        intent.putExtra("memberid", SXStringUtils.toString(member.getMemberid()));
                        mContext.startActivity(intent);
                    }
                }
            }
        });
        holder.image5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rule for the sixth and last slot, which only full rows of six fill.
                if(items.size() > 5){
                    MemberModel member = items.get(5);
                    if (loginMember == null || loginMember.getMemberid() <= 0) {
                        Intent intent = new Intent(mContext,	OthersMemberInfoActivity.class);
                        intent.putExtra("memberid", SXStringUtils.toString(member.getMemberid()));
                        mContext.startActivity(intent);
                    } else if (member.getMemberid() != loginMember.getMemberid()) {
                        Intent intent = new Intent(mContext,	OthersMemberInfoActivity.class);
                        intent.putExtra("memberid", SXStringUtils.toString(member.getMemberid()));
                        mContext.startActivity(intent);
                    }
                }
            }
        });
        // The view returned carries its holder in the tag, ready to be passed back as convertView
        // for another row.
        return v;
    }
}
