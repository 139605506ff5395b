/*
 * Dialog shown while the talk button is held: the constructor loads its layout and starts in
 * recording mode, and onRealTimeVoiceChange switches the icon's selected state and the label
 * between live talk and recording.
 */
package cn.gx189.esurfing.travel.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import cn.gx189.esurfing.travel.R;

/**
 * 按住说话时显示的对话框。实时对讲（已抢到麦）时标记为选中，否则只是录音。
 */
public class TalkingDialog extends Dialog {

	private ImageView iv_talking;
	private TextView tv_talking;

	public TalkingDialog(Context context) {
		super(context);
		setContentView(R.layout.dialog_talking);
		iv_talking = (ImageView) findViewById(R.id.iv_talking);
		tv_talking = (TextView) findViewById(R.id.tv_talking);
		onRealTimeVoiceChange(false);
	}

	/**
	 * @param live true: 已抢到麦，语音实时发送；false: 只录音，松开后发送语音消息
	 */
	public void onRealTimeVoiceChange(boolean live) {
		iv_talking.setSelected(live);
		tv_talking.setText(live ? "实时对讲中" : "正在录音");
	}
}
