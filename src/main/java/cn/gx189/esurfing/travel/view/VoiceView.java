/*
 * Shows one chat voice message as a bubble and plays it on tap. setMessage parses the message body
 * for a clip url and duration, uses the left bubble for messages from others or the right bubble
 * for the logged-in user's own, and sizes the bubble with a run of spaces. A tap calls
 * broadcastSound, which toggles playback: it registers this view as
 * TravelChatService.chatAudioListener and starts a BroadcastSound task that downloads or reads the
 * clip and hands the bytes to the service. Animation changes go through mHandler as SRART and STOP
 * messages, and isPlaying is shared by the UI thread, the task and the completion callback.
 */
package cn.gx189.esurfing.travel.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.altalix.android.SXBaseApplication;
import cn.com.altalix.android.cache.BaseDataCacheManager;
import cn.com.altalix.android.utils.Px2Dip;
import cn.com.altalix.android.utils.SXStringUtils;
import cn.com.altalix.android.utils.SXUtil;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.TravelChatService;
import cn.gx189.esurfing.travel.model.DataBaseCenter;
import cn.gx189.esurfing.travel.model.MemberModel;

import com.galhttprequest.GalHttpRequest;
import com.obtetia.chat.im.client.service.ChatAudioPlayListener;
import com.obtetia.chat.im.model.ChatMessage;
import com.obtetia.chat.im.model.ChatMessageHelper;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @功能描述:关于语音的显示和播放
 */
@SuppressLint("NewApi")
public class VoiceView extends LinearLayout implements
		ChatAudioPlayListener {

	/** 开始播放 */
	private static final short SRART = 1;
	/** 停止播放 */
	private static final short STOP = 2;
	/** 正在加载语音 */
	private static final short LOADING = 3;
	/** 语音动画 */
	private AnimationDrawable animDrawable;
	public AnimationDrawable animDrawable2;
	/** 语音动画播放view */
	private ImageView iv_voice_left_view;
	private ImageView iv_voice_right_view;
	private LinearLayout ll_left_view;
	private LinearLayout ll_right_view;
	/** 时长 */
	private TextView tv_duration_left_view;
	private TextView tv_duration_right_view;
	/** 语音点动画长度 */
	private TextView tv_length_left_view;
	private String urlVoice;

	/** 是否正在播放 */
	private boolean isPlaying = false;
	/** false 表示收到消息，true表示发出消息 */
	private boolean isOwenMessage = false;
	/**
	 * Unread dot, hidden once the message status is played.
	 */
	private View vv_voice_read;
	/**
	 * Clip length rounded up to whole seconds, so 3.2 becomes 4.
	 */
	private double duration;
	/**
	 * Kept for the Px2Dip conversion in getLength.
	 */
	private Context context;

	/**
	 * Every constructor inflates the same layout through initView, so the child views exist before
	 * setMessage is called.
	 */
	public VoiceView(Context context) {
		super(context);
		this.context = context;
		initView(context);
	}

	public VoiceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView(context);
	}

	public VoiceView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		initView(context);
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	/**
	 *初始化布局文件
	 * */
	private void initView(Context context) {
		((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.view_voice, this);
		isPlaying = false;
		isOwenMessage = false;
		// 对象初始化
		ll_left_view = (LinearLayout) findViewById(R.id.ll_left_view);
		ll_right_view = (LinearLayout) findViewById(R.id.ll_right_view);

		iv_voice_left_view = (ImageView) findViewById(R.id.iv_voice_left_view);
		iv_voice_right_view = (ImageView) findViewById(R.id.iv_voice_right_view);

		tv_duration_left_view = (TextView) findViewById(R.id.tv_duration_left_view);
		tv_length_left_view = (TextView) findViewById(R.id.tv_length_left_view);
		tv_duration_right_view = (TextView) findViewById(R.id.tv_duration_right_view);

		vv_voice_read = findViewById(R.id.vv_voice_read);
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that creates this view, so SRART
	 * and STOP posted from the background task are applied on that thread, not on the worker.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Stopping first makes start() begin again from frame 0; SRART is posted twice per
			// playback, and the second one restarts the loop instead of being ignored while it
			// runs.
			case SRART:
				// 停止动画
				animDrawable.stop();
				// 开始动画
				animDrawable.setOneShot(false);
				animDrawable.start();
				break;
			// Making the animation one-shot and reloading both icons from their animation
			// resources puts each icon back to its first frame; isPlaying is cleared here as well.
			case STOP:
				if (animDrawable != null)
					animDrawable.setOneShot(true);
				if (iv_voice_left_view != null)
					iv_voice_left_view
							.setImageResource(R.anim.left_voice_anim);
				if (iv_voice_right_view != null)
					iv_voice_right_view
							.setImageResource(R.anim.right_voice_anim);
				isPlaying = false;
				break;
			}
		}
	};

	public void setMessage(final ChatMessage msg) {
		if (msg.getStatus() == ChatMessageHelper.MESSAGE_STATUS_PLAYED) {
			vv_voice_read.setVisibility(View.GONE);
		} else {
			vv_voice_read.setVisibility(View.VISIBLE);
		}
		int len = 0;
		try {
			// A parsed duration of 3.2 gives len 4. On a JSONException len stays 0, so the labels
			// show 0'0" and getLength returns only its leading pair of spaces.
			JSONObject jsonObj = new JSONObject(msg.getBody());
			urlVoice = jsonObj.optString("url");
			len = (int) Math.ceil(SXStringUtils.toDouble(jsonObj
					.optString("duration")));
			duration = len;
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		MemberModel loginMember = BaseDataCacheManager.getSharedInstance()
				.getCachedObject("KEY_LOGIN_USER", MemberModel.class);
		// Sender id equal to the cached logged-in member's id means an own message, shown in the
		// right bubble; all others use the left bubble.
		isOwenMessage = msg.getSenderId() == loginMember.getMemberid();
		if (!isOwenMessage) {
			ll_left_view.setVisibility(View.VISIBLE);
			ll_right_view.setVisibility(View.GONE);
			// Stopping before the image is replaced keeps the old drawable from running after
			// animDrawable is pointed at the new one.
			if (animDrawable != null && animDrawable.isRunning()) {
				animDrawable.stop();
			}
			iv_voice_left_view.setImageResource(R.anim.left_voice_anim);
			animDrawable = (AnimationDrawable) iv_voice_left_view.getDrawable();
			tv_duration_left_view.setText(" " + secToTime(len));
			tv_length_left_view.setText(getLength(len));
			ll_left_view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only received or read statuses are raised to played and saved through
					// talkGroupMessageMgr, so repeated taps write the status once.
					if (msg.getStatus() == ChatMessageHelper.MESSAGE_STATUS_RECEIVED
							|| msg.getStatus() == ChatMessageHelper.MESSAGE_STATUS_READED) {
						msg.setStatus(ChatMessageHelper.MESSAGE_STATUS_PLAYED);
						DataBaseCenter.getSharedInstance().talkGroupMessageMgr
								.updateTalkGroupMessage(msg);
					}
					vv_voice_read.setVisibility(View.GONE);
					// Reads the field, not a captured value, so the tap plays whatever url the
					// latest setMessage stored.
					broadcastSound(urlVoice);
				}
			});
		} else {
			ll_left_view.setVisibility(View.GONE);
			ll_right_view.setVisibility(View.VISIBLE);
			iv_voice_right_view.setImageResource(R.anim.right_voice_anim);
			animDrawable = (AnimationDrawable) iv_voice_right_view
					.getDrawable();
			// On the right bubble the width spaces come before the time and one space after it;
			// the left bubble keeps them in a separate view.
			tv_duration_right_view.setText(getLength(len) + secToTime(len)
					+ " ");
			ll_right_view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					broadcastSound(urlVoice);
				}
			});
			if (msg.getStatus() != ChatMessageHelper.MESSAGE_STATUS_SENDING && msg.getStatus() == ChatMessageHelper.MESSAGE_STATUS_FAIL) {
			}
		}
		if (animDrawable != null && animDrawable.isRunning()) {
			animDrawable.stop();
		}
	}

	/**
	 * 时间格式转换
	 * */
	public static String secToTime(int time) {
		// Logs the value to three outputs, then formats it: 0 or less gives 0'0", under 60 gives
		// only seconds (8 gives 08"), and 60 or more gives minutes and seconds (75 gives 01'15").
		System.out
				.println("------------------------------------------------------------------------"
						+ time);
		android.util.Log.e("time", "---------" + time);
		cn.com.altalix.android.utils.Log.e("time", "---------" + time);
		String timeStr = null;
		if (time <= 0)
			timeStr = "0'0\"";
		else {
			int second = time % 60;
			int minute = 0;
			if ((minute = time / 60) >= 1) {
				timeStr = unitFormat(minute) + "'" + unitFormat(second) + "\"";
			} else {
				timeStr = unitFormat(second) + "\"";
			}
		}
		return timeStr;
	}

	/**
	 * Pads 0 to 9 with a leading zero, so 5 becomes "05"; negatives and values of 10 or more come
	 * back as plain digits.
	 */
	public static String unitFormat(int i) {
		String retStr = null;
		if (i >= 0 && i < 10)
			retStr = "0" + Integer.toString(i);
		else
			retStr = "" + i;
		return retStr;
	}

	/**
	 * 动画区域宽度
	 * */
	private String getLength(double len) {
		// Trace: a screen width of 1080 gives max 735; if dip2px(98) returns 294, a clip under 60
		// seconds gets width 735-294-42=399, and integer division 399/21 caps len at 19, giving
		// 2+2*19=40 spaces. A 4-second clip stays under the cap and yields 10 spaces.
		int max = (int) Math.ceil(SXUtil.getScreenWidth() * 0.68);
		int width = 0;
		if (len >= 60) {
			width = (max - Px2Dip.dip2px(context, 98) - 84);
		} else {
			width = (max - Px2Dip.dip2px(context, 98) - 42);
		}
		if (len > (int) Math.ceil(width / 21))
			len = (int) Math.ceil(width / 21);
		StringBuilder sb = new StringBuilder();
		sb.append("  ");
		for (int i = 0; i < len; i++) {
			sb.append("  ");
		}
		return sb.toString();
	}

	/**
	 * Clearing the shared listener means a download still in flight for this view finds it is no
	 * longer the listener and does not play.
	 */
	public void stopPlaySound() {
		mHandler.sendEmptyMessage(STOP);
		TravelChatService.getCurrentService().stopOpusDataPlay();
		TravelChatService.chatAudioListener = null;
		isPlaying = false;
	}

	/**
	 * 播放结束
	 */
	@Override
	public void onPlayAudioComplete() {
		// The icon reset goes through mHandler, so it is applied on the handler's thread, whatever
		// thread reports completion.
		mHandler.sendEmptyMessage(STOP);
		isPlaying = false;
		TravelChatService.chatAudioListener = null;
	}

	/**
	 * Static, so the fetch-and-play block of BroadcastSound runs for one task at a time across all
	 * VoiceView instances; a second tap's task waits until the first fetch ends.
	 */
	private static final byte[] _lock = new byte[0];

	/**
	 * Runs on the UI thread and takes no lock that a download holds: a clip tapped while another
	 * downloads becomes the listener, and the other is then not played.
	 */
	private synchronized void broadcastSound(String urlVoice) {
		// A null or empty url does nothing; while playing, a tap stops instead of restarting.
		if (!TextUtils.isEmpty(urlVoice)) {
			if (isPlaying) {
				stopPlaySound();
			} else {
				// Stops any clip the service is playing, whichever view started it, before this
				// view takes over the listener.
				if ((TravelChatService.getCurrentService() != null)
						&& (TravelChatService.getCurrentService()
								.isPlayOpusData()))
					TravelChatService.getCurrentService().stopOpusDataPlay();
				TravelChatService.chatAudioListener = this;
				new BroadcastSound().execute(urlVoice);
			}
		}
	}

	/**
	 * doInBackground runs on an AsyncTask worker thread and takes the clip url as params[0].
	 */
	private class BroadcastSound extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			try {
				synchronized (_lock) {
					// This first SRART starts the animation while the clip is still being fetched.
					mHandler.sendEmptyMessage(SRART);
					// -------------------读文件-------------------
					String url = params[0];
					cn.com.altalix.android.utils.Log.debug("play url:" + url);

					InputStream is = null;
					// GalHttpRequest blocks this worker until the response stream is returned;
					// other schemes fall through to FileInputStream.
					if (url.startsWith("http://")) {
						GalHttpRequest request = GalHttpRequest
								.requestWithURL(SXBaseApplication
										.getSharedInstance().getBaseContext(),
										url);
						is = request.startSynchronous();
					} else {
						is = new FileInputStream(url);
					}

					// -------------------读数据-------------------
					if (null != is) {
						mHandler.sendEmptyMessage(SRART);
						// Read to the end: a stream from the network may hand its bytes over in
						// several reads.
						ByteArrayOutputStream data = new ByteArrayOutputStream();
						byte buffer[] = new byte[8192];
						for (int n; (n = is.read(buffer)) != -1;)
							data.write(buffer, 0, n);
						is.close();

						// -------------------播 放-------------------
						if (TravelChatService.chatAudioListener == VoiceView.this) {
							// Set before playOpusData so a tap during playback takes the stop
							// branch of broadcastSound.
							isPlaying = true;
							TravelChatService.getCurrentService().playOpusData(data.toByteArray());
						} else {
							mHandler.sendEmptyMessage(STOP);
						}
					} else {
						mHandler.sendEmptyMessage(STOP);
						isPlaying = false;
					}
				}

			} catch (Exception e) {
				// A failure in the request, the file open or the read ends here and resets
				// isPlaying and the icon.
				isPlaying = false;
				mHandler.sendEmptyMessage(STOP);
				e.printStackTrace();
			}

			return null;
		}

	}
	
	
	
}
