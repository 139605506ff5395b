/*
 * Abstract bottom tab bar that builds one RelativeLayout per tab. Each layout holds an ImageButton
 * and a hidden badge TextView, which are found later by integer tags offset by the three base
 * constants. Subclasses supply each tab's image, top margin, width, weight and height. The
 * constructors call initView, which calls these hooks before the subclass constructor body has
 * run. A click maps the button tag back to an index; selectTabItem then marks that button selected
 * and notifies the listener, and setBadgeValue shows or hides the badge for an index.
 */
package cn.com.altalix.android.view.tabbar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.altalix.android.R;
import cn.com.altalix.android.utils.Px2Dip;
import cn.com.altalix.android.utils.SXStringUtils;

/**
 * 底部标签栏控件视图类<br>
 * 每个TAB项为一个居底部对齐的RelativeLayout，包含按钮和未读消息角标<br>
 */
public abstract class SXBaseTabBarView extends LinearLayout implements
		View.OnClickListener {

	public interface SXBaseTabBarViewListener {

		/**
		 * Description：当选中某项时触发的事件<br>
		 * Method:onTabBarItemSelected<br>
		 * Parameters：@param selectedIndex<br>
		 * Return：void<br>
		 */
		public void onTabBarItemSelected(int selectedIndex);
	}

	public int selectedIndex = 0;

	/**
	 * Tab i uses tag 1000+i for its button, 2000+i for its layout and 3000+i for its badge, so
	 * findViewWithTag can reach each part. The ranges stay apart only while there are fewer than
	 * 1000 tabs.
	 */
	public static final int TAB_ITEM_BUTTON_BASE = 1000;
	public static final int TAB_ITEM_BUTTON_RL_BASE = 2000;
	public static final int TAB_ITEM_TEXTVIEW_BADGE_BASE = 3000;

	private int itemCount = 0;

	public SXBaseTabBarViewListener tabBarViewListener;
	protected abstract int getImageResourceByIndex(int itemIndex);
	protected abstract int getImageTopByIndex(int itemIndex);

	protected abstract int getImageWidthByIndex(int itemIndex);

	protected abstract float getImageWeightByIndex(int itemIndex);

	protected abstract int getImageHeightByIndex(int itemIndex);

	/**
	 * Description：选中某项，通过按钮的选中状态突出显示<br>
	 * Method:selectTabItem<br>
	 * Parameters：@param itemIndex<br>
	 * Return：void<br>
	 */
	public void selectTabItem(int itemIndex) {
		this.selectedIndex = itemIndex;
		// Every button is updated, so at most one shows the selected state. An index outside
		// 0..itemCount-1 deselects all buttons, yet the listener is still told.
		for (int i = 0; i < itemCount; i++) {
			ImageButton buttonTab = (ImageButton) findViewWithTag(i
					+ TAB_ITEM_BUTTON_BASE);
			buttonTab.setSelected(i == this.selectedIndex);
		}
		// During construction the listener is still null, so the initial selection sends no event.
		if (tabBarViewListener != null) {
			tabBarViewListener.onTabBarItemSelected(itemIndex);
		}
	}

	/**
	 * Description：该方法主要应用于即时通讯里的消息未读显示<br>
	 * Method:setBadgeValue<br>
	 * Parameters：@param badgeValue 未读消息数量<br>
	 * Parameters：@param itemIndex 底部TabbarItem的索引<br>
	 * Return：void<br>
	 */
	public void setBadgeValue(int badgeValue, int itemIndex) {
		TextView tv = (TextView) findViewWithTag(itemIndex
				+ TAB_ITEM_TEXTVIEW_BADGE_BASE);
		// Counts of 99 and above show 99 (for example, 150 shows 99); zero or a negative count
		// hides the badge.
		if (badgeValue > 0) {
			if (badgeValue >= 99) {
				tv.setText(SXStringUtils.toString(99));
			} else {
				tv.setText(SXStringUtils.toString(badgeValue));
			}
			tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.GONE);
		}

	}

	// TAB项数量从布局属性item_count读取，默认为5
	public SXBaseTabBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.selectedIndex = 0;
		// Read with an empty namespace, so only an unprefixed item_count attribute is matched;
		// otherwise the default of 5 applies.
		this.itemCount = attrs.getAttributeIntValue("", "item_count", 5);
		initView(context);
	}

	public SXBaseTabBarView(Context context, AttributeSet attrs,
			int itemNumber) {
		super(context, attrs);
		this.itemCount = itemNumber;
		initView(context);
	}

	public void initView(Context context) {
		// Negative indexes are clamped to 0 before the first selection.
		this.selectedIndex = (this.selectedIndex <= 0) ? 0 : selectedIndex;

		for (int i = 0; i < this.itemCount; i++) {
			RelativeLayout rl = new RelativeLayout(context);
			LinearLayout.LayoutParams layoutParamsButton = new LinearLayout.LayoutParams(
					0,
					LinearLayout.LayoutParams.MATCH_PARENT);
			layoutParamsButton.gravity = Gravity.BOTTOM;
			int width = getImageWidthByIndex(i);
			int height = getImageHeightByIndex(i);
			// A width of 0 keeps the 0-width param and lets the weight share the row. A non-zero
			// width is used as a fixed size and leaves the weight unset.
			if (width == 0) {
				layoutParamsButton.weight = getImageWeightByIndex(i);
			} else {
				layoutParamsButton.width = width;
			}
			if (height > 0) {
				layoutParamsButton.height = height;
			} else {
				layoutParamsButton.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			}

			layoutParamsButton.setMargins(0, getImageTopByIndex(i), 0, 0);
			rl.setLayoutParams(layoutParamsButton);

			ImageButton button = new ImageButton(getContext());
			button.setImageResource(getImageResourceByIndex(i));
			// mutate gives this button its own background drawable, so making it transparent does
			// not affect other views sharing that drawable.
			button.getBackground().mutate().setAlpha(0);
			button.setTag(i + TAB_ITEM_BUTTON_BASE);
			button.setOnClickListener(this);

			rl.addView(button);

			// 设置未读消息的显示
			TextView tv = new TextView(context);
			// The badge is a 22dp square pinned to the top-right corner of the tab layout, drawn
			// over the button.
			RelativeLayout.LayoutParams rlt = new RelativeLayout.LayoutParams(
					Px2Dip.dip2px(context, 22),
					Px2Dip.dip2px(context, 22));
			
			rlt.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			rlt.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			tv.setGravity(Gravity.CENTER);
			tv.setLayoutParams(rlt);
			tv.setBackgroundResource(R.drawable.text_circle_badge_red_bg);
			tv.setTextColor(Color.parseColor("#FFFFFF"));
			tv.setText("");
			tv.setTag(i + TAB_ITEM_TEXTVIEW_BADGE_BASE);
			tv.setVisibility(View.GONE);
			rl.addView(tv);
			
			rl.setTag(i + TAB_ITEM_BUTTON_RL_BASE);
			this.addView(rl);
		}
		this.selectTabItem(this.selectedIndex);
	}

	@Override
	public void onClick(View v) {
		int itemSelectedIndex = SXStringUtils.toInt(SXStringUtils.toString(v.getTag()))
				- TAB_ITEM_BUTTON_BASE;
		// Example: tag 1003 gives index 3. A negative result, or one at or past itemCount, falls
		// back to tab 0.
		if (itemSelectedIndex <= 0) {
			itemSelectedIndex = 0;
		}
		if (itemSelectedIndex >= this.itemCount) {
			itemSelectedIndex = 0;
		}
		selectTabItem(itemSelectedIndex);
	}

}
