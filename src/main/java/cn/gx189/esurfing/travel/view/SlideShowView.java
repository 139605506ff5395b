/*
 * Shows a list of slides as a swipeable pager of cover images, under a strip with the current
 * slide's title, and opens a slide's link in WebActivity when its image is tapped. The constructor
 * builds the pager and the title strip and starts hidden. setSlideList copies the list, rebuilds
 * every page and shows or hides the view depending on whether the list is empty. The adapter, the
 * page listener and the title all read the one shared slideList, so it should be replaced only
 * through setSlideList, which keeps the adapter's count in step.
 */
package cn.gx189.esurfing.travel.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.controllers.common.WebActivity;
import cn.gx189.esurfing.travel.model.SlideModel;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

/**
 * Slide show at the top of the recommended channels: the slides' covers in a pager, half as high
 * as wide, with the shown slide's title along the bottom. A tap opens the slide's link.
 */
public class SlideShowView extends FrameLayout {

	private ViewPager viewPager;
	private TextView tv_title;
	private List<SlideModel> slideList = new ArrayList<SlideModel>();
	private DisplayImageOptions options;

	public SlideShowView(Context context) {
		this(context, null);
	}

	public SlideShowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Slides with no cover URL, or whose cover fails to load, show the bundled default cover;
		// loaded covers are kept in memory and on disk.
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.channelcoverbig)
				.showImageOnFail(R.drawable.channelcoverbig).cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY).build();
		viewPager = new ViewPager(context);
		addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		tv_title = new TextView(context);
		tv_title.setTextColor(Color.WHITE);
		tv_title.setBackgroundColor(0x80000000);
		tv_title.setPadding(16, 8, 16, 8);
		// The title strip is added after the pager so it draws on top of it, pinned to the bottom
		// edge.
		addView(tv_title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		viewPager.setAdapter(new SlideAdapter());
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Keeps the strip on the title of the page the user swiped to.
				tv_title.setText(slideList.get(position).getTitle());
			}
		});
		setVisibility(GONE);
	}

	/**
	 * Shows these slides from the first one; an empty list hides the view.
	 */
	public void setSlideList(List<SlideModel> list) {
		// The list is copied, so later changes to the caller's list do not reach the pager; a null
		// list throws here.
		slideList = new ArrayList<SlideModel>(list);
		// Because getItemPosition answers POSITION_NONE, this rebuilds every page, so no page from
		// the old list lingers.
		viewPager.getAdapter().notifyDataSetChanged();
		viewPager.setCurrentItem(0, false);
		tv_title.setText(slideList.isEmpty() ? "" : slideList.get(0).getTitle());
		setVisibility(slideList.isEmpty() ? GONE : VISIBLE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// As a list header the view gets no fixed height, so it takes half its width.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Whatever height the parent offers is replaced, so a width of 720 px gives an exact
		// height of 360 px.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(width / 2, MeasureSpec.EXACTLY));
	}

	private class SlideAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return slideList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final SlideModel slide = slideList.get(position);
			ImageView image = new ImageView(getContext());
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ImageLoader.getInstance().displayImage(slide.getCover(), image, options);
			image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Slides without a link ignore taps.
					if (!TextUtils.isEmpty(slide.getLink())) {
						Intent intent = new Intent(getContext(), WebActivity.class);
						intent.putExtra("title", slide.getTitle());
						intent.putExtra("url", slide.getLink());
						getContext().startActivity(intent);
					}
				}
			});
			container.addView(image);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
