/*
 * Groups a flat list of channels into rows of three for a list view, and each row shows up to
 * three covers with their names. getCount and getItem split the list by index. getView lays out
 * the row for the current screen width, loads each cover through the shared ImageLoader, and makes
 * each image open ChannelActivity for its channel. When the public styletype field is 1, row 0
 * gets a taller layout and its first cover uses the large-placeholder options. styletype is read
 * on every getView call, so it should be set before the list is shown, or the list refreshed after
 * it changes.
 */
package cn.gx189.esurfing.travel.adapters.channel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.altalix.android.utils.Px2Dip;
import cn.com.altalix.android.utils.SXStringUtils;
import cn.com.altalix.android.utils.SXUtil;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.controllers.channel.enter.ChannelActivity;
import cn.gx189.esurfing.travel.model.ChannelModel;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

/**
 * 渠道推荐item，渠道栏目一个item 三个
 */
public class ChannelRecommandCellAdapter extends BaseAdapter {
    private Context mContext;
    private List<ChannelModel> mBeans;
    private ImageLoader imageLoader;
    private ImageLoaderConfiguration config;
    /**
     * When 1, row 0 uses the tall layout; any other value gives every row the standard height.
     */
    public int styletype;
    private DisplayImageOptions smallOptions;
    private DisplayImageOptions bigOptions;

    public ChannelRecommandCellAdapter(Context context, List<ChannelModel> objects) {
        this.mContext = context;
        this.mBeans = objects;
        // bigOptions caches in memory only, while smallOptions also caches on disk; both decode as
        // RGB_565, scale exactly and fade in over 500 ms.
        bigOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.channelcoverbig)
                .showImageOnFail(R.drawable.channelcoverbig)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new FadeInBitmapDisplayer(500)).build();
        smallOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.channelcovernomal)
                .showImageOnFail(R.drawable.channelcovernomal)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new FadeInBitmapDisplayer(500)).build();
        // Sets up the process-wide loader: three low-priority threads, a weak-reference memory
        // cache holding one size per image, MD5-named disk files up to 50 MB, and LIFO order so
        // the rows scrolled to most recently load first.
        config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .threadPoolSize(3).memoryCache(new WeakMemoryCache())
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO).build();
        // ImageLoader is a singleton, so ChannelReleaseBrowseAdapter's getInstance() returns this
        // same configured loader.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    @Override
    public int getCount() {
        // Rounds up so a partial last group still gets a row: 7 channels give ceil(7/3) = 3 rows,
        // the last holding one channel, and an empty list gives 0 rows.
        return (int) Math.ceil((double)mBeans.size() / 3);
    }

    @Override
    public List<ChannelModel> getItem(int position) {
        List<ChannelModel> group = new ArrayList<ChannelModel>();
        // Row position covers indexes 3*position to 3*position+2, with end clamped to the list
        // size: with 7 channels row 2 returns only index 6, and a position past the last row gives
        // an empty list.
        int start = 3*position;
        int end = 3*position +3;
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
        LinearLayout ll_content;
        ImageView image0;
        TextView tv_name0;
        ImageView image1;
        TextView tv_name1;
        ImageView image2;
        TextView tv_name2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh view is inflated on each call, so a tall first row and standard rows never share
        // a recycled view.
        ViewHolder holder = new ViewHolder();
        final List<ChannelModel> items = getItem(position);

        View v;
        if(styletype == 1 && position == 0){
            v = View.inflate(mContext, R.layout.item_channel_recommand_cell2_list, null);
            holder.ll_content = (LinearLayout) v.findViewById(R.id.ll_content);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)holder.ll_content.getLayoutParams();
            // Two standard cell widths plus spacing: on a 1080 px screen, (1080 - 10)/3 = 356 with
            // integer division, times 2 plus 10 gives 722 px.
            layoutParams.height = (SXUtil.getScreenWidth() - 10)/3*2+10;
            // Adds a 5 dp bottom margin, which separates consecutive rows.
            layoutParams.setMargins(0, 0, 0, Px2Dip.dip2px(mContext, 5));
            holder.ll_content.setLayoutParams(layoutParams);
        }else{
            v = View.inflate(mContext, R.layout.item_channel_recommand_cell1_list, null);
            holder.ll_content = (LinearLayout) v.findViewById(R.id.ll_content);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)holder.ll_content.getLayoutParams();
            // One cell width plus 10 px: on a 1080 px screen, (1080 - 20)/3 = 353, giving 363 px.
            layoutParams.height = (SXUtil.getScreenWidth() - 20)/3+10;
            layoutParams.setMargins(0, 0, 0, Px2Dip.dip2px(mContext, 5));
            holder.ll_content.setLayoutParams(layoutParams);
            v.setTag(holder);
        }
        holder.image0 = (ImageView) v.findViewById(R.id.image0);
        holder.tv_name0 = (TextView) v.findViewById(R.id.tv_name0);
        holder.image1 = (ImageView) v.findViewById(R.id.image1);
        holder.tv_name1 = (TextView) v.findViewById(R.id.tv_name1);
        holder.image2 = (ImageView) v.findViewById(R.id.image2);
        holder.tv_name2 = (TextView) v.findViewById(R.id.tv_name2);
        // An alpha of 80 out of 255 keeps each name label's background translucent over the cover.
        holder.tv_name0.getBackground().setAlpha(80);
        holder.tv_name1.getBackground().setAlpha(80);
        holder.tv_name2.getBackground().setAlpha(80);
        v.setTag(holder);

        // Cells are filled only as far as the row has channels, since the last row can hold one or
        // two.
        if (items.size() > 0) {
            holder.tv_name0.setVisibility(View.VISIBLE);
            // Only the first cell of the tall row uses bigOptions and its large placeholder.
            if(styletype == 1 && position == 0){
                imageLoader.displayImage(items.get(0).getCover(), holder.image0, bigOptions);
            }else{
                imageLoader.displayImage(items.get(0).getCover(), holder.image0, smallOptions);
            }
            holder.tv_name0.setText(items.get(0).getName());
        }

        if (items.size() > 1) {
            holder.tv_name1.setVisibility(View.VISIBLE);
            imageLoader.displayImage(items.get(1).getCover(), holder.image1, smallOptions);
            holder.tv_name1.setText(items.get(1).getName());
        }

        if (items.size() > 2) {
            holder.tv_name2.setVisibility(View.VISIBLE);
            imageLoader.displayImage(items.get(2).getCover(), holder.image2, smallOptions);
            holder.tv_name2.setText(items.get(2).getName());
        }

        holder.image0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each listener closes over this row's items, and the size check makes a tap on an
                // unfilled cell do nothing.
                if (items.size() > 0) {
                    Intent intent = new Intent(mContext,ChannelActivity.class);
                    ChannelModel dest = items.get(0);
                    // The channel id is passed as a string, with the display name under "name".
                    intent.putExtra("channelid", SXStringUtils.toString(dest.getChannelid()));
                    intent.putExtra("name",dest.getName());
                    mContext.startActivity(intent);
                }
            }
        });
        holder.image1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (items.size() > 1) {
                    Intent intent = new Intent(mContext,ChannelActivity.class);
                    ChannelModel dest = items.get(1);
                    intent.putExtra("channelid", SXStringUtils.toString(dest.getChannelid()));
                    intent.putExtra("name",dest.getName());
                    mContext.startActivity(intent);
                }
            }
        });
        holder.image2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (items.size() > 2) {
                    Intent intent = new Intent(mContext,ChannelActivity.class);
                    ChannelModel dest = items.get(2);
                    intent.putExtra("channelid", SXStringUtils.toString(dest.getChannelid()));
                    intent.putExtra("name",dest.getName());
                    mContext.startActivity(intent);
                }
            }
        });
        return v;
    }

}
