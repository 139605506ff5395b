/*
 * Builds a chat input bar from view_send_message_talking and passes what the user does to a
 * SendMessageListener. Text goes out through either send button or the keyboard's send action and
 * the field is cleared afterwards; a text watcher shows button_send only while the field is
 * non-empty and the mic button otherwise. Pressing the talk button shows a highlight and calls
 * onThisBeTouchDowned, and release, cancel or an outside touch hides it and calls
 * onThisBeTouchUped. The wiring matches AssistantSendMessageView except for the inflated layout;
 * the listener comes from setSendMessageLintener.
 */
package cn.gx189.esurfing.travel.view.biaoqing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.gx189.esurfing.travel.R;

/**
 * 自定义消息输入栏
 */
@SuppressLint("NewApi")
public class SendMessageView extends LinearLayout implements
		View.OnClickListener {

	private EditText editText;

	private Button button_send;

	private Button button_mic;
	
	private Button send_button;

	private ImageButton addButton;

	private Context mContext;
	private SendMessageListener sendMessageListener;

	/**
	 * True while no press is active; ACTION_DOWN sets it false and release sets it true again, so
	 * the highlight appears once per press.
	 */
	private boolean recorderStop = true;

	private ImageButton im_talk_hightlight_button;
	private long startTime;
	private ImageButton im_talk_button;

	public SendMessageView(Context context) {
		super(context);
		init(context);
	}

	public SendMessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SendMessageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Called by all three constructors; inflate adds the layout as children of this view before
	 * the findViewById lookups.
	 */
	private void init(Context context) {
		mContext = context;
		((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.view_send_message_talking, this);
		editText = (EditText) findViewById(R.id.et_sendmessage);
		button_send = (Button) findViewById(R.id.button_send);
		im_talk_hightlight_button = (ImageButton) findViewById(R.id.im_talk_hightlight_button);
		addButton = (ImageButton) findViewById(R.id.btn_face);
		im_talk_button = (ImageButton) findViewById(R.id.im_talk_button);
		button_mic = (Button) findViewById(R.id.button_mic);
		send_button = (Button) findViewById(R.id.send_button);
		// 单击发送方法
		button_send.setOnClickListener(SendMessageView.this);
		send_button.setOnClickListener(SendMessageView.this);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// The send action is handled only when a listener is set; other actions return
				// false so the keyboard keeps its default behaviour.
				if (actionId == EditorInfo.IME_ACTION_SEND
						&& sendMessageListener != null) {
					sendMessageListener.sendMessage(v.getText().toString());
					v.setText("");
					handled = true;
				}
				return handled;
			}
		});
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Fires on each edit, including the clear after a send, so the mic button returns
				// once the text is sent.
				if (editText.getText().toString().equals("")) {
					button_mic.setVisibility(View.VISIBLE);
					button_send.setVisibility(View.GONE);
				} else {
					button_mic.setVisibility(View.GONE);
					button_send.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		im_talk_button.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					// onThisBeTouchDowned fires on each down, while the highlight is only shown
					// when recorderStop was still true.
					if (recorderStop) {
						recorderStop = false;
						im_talk_hightlight_button.setVisibility(View.VISIBLE);
					}
					if (sendMessageListener != null)
						sendMessageListener.onThisBeTouchDowned();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					if (sendMessageListener != null)
						// 录音截止
						sendMessageListener.onThisBeTouchUped();
					im_talk_hightlight_button.setVisibility(View.GONE);
					recorderStop = true;
					break;

				}
				// Not consuming the event lets the button process the touch itself as well.
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Either send button sends the field text as typed and clears it, which also swaps the mic
		// button back in.
		switch (v.getId()) {
		case R.id.button_send:// 发送消息
			if (sendMessageListener != null) {
				sendMessageListener.sendMessage(editText.getText().toString());
				editText.setText("");
			}
			break;
		case R.id.send_button:
			sendMessageListener.sendMessage(editText.getText().toString());
			// 重置输入区域，使之为空
			editText.setText("");
			break;
		default:
			break;
		}
	}

	/**
	 * 设置消息发送监听
	 * */
	public void setSendMessageLintener(SendMessageListener sendMessageListener) {
		this.sendMessageListener = sendMessageListener;
	}

	/**
	 * Interface for the hosting screen; this class never calls sendMultimedia.
	 */
	public interface SendMessageListener {
		void sendMessage(String sendMsg);

		void sendMultimedia(int msgType, String multimediaPath, long startTime);

		void onThisBeTouchDowned();

		void onThisBeTouchUped();
	}
}
