/*
 * Plays the video at the "url" extra in a VideoView with a media controller, and hides the
 * progress bar once the player is prepared. Playback is started in initApplicationView and again
 * in onStart. onPause saves the current position and releases the player, and onResume reopens it
 * and seeks back to that position. Errors are only logged, using both the what and extra codes.
 */
package cn.gx189.esurfing.travel.controllers.common;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.gx189.esurfing.travel.R;

public class TopicVideoActivity extends SXBaseActivity implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnTouchListener {
	private MediaController mediaController;
	private VideoView videoView;
	private ProgressBar progressBar;
	private int videoHeight;
	private int videoWidth;
	/**
	 * Playback position in milliseconds saved by onPause; -1 means there is nothing to restore.
	 */
	private int intPositionWhenPause = -1;

	@Override
	protected void initApplicationView() {
		this.setContentView(R.layout.activity_channel_topic_videl);
		String url = this.getIntent().getStringExtra("url");
		Log.e("url", "=------------" + url);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		videoView = (VideoView) findViewById(R.id.videoView);
		mediaController = new MediaController(this);
		videoView.setMediaController(mediaController);
		// A timeout of 0 keeps the controller on screen until it is hidden.
		mediaController.show(0);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		videoView.setOnPreparedListener(this);
		videoView.setOnTouchListener(this);
		Uri uri = Uri.parse(url);
		videoView.setVideoURI(uri);
		videoView.start();
		// 让VideoView获取焦点
		videoView.setFocusable(true);
		// Type 1 stretches the view over its whole parent.
		setVideoViewLayoutParams(1);

	}

	@Override
	protected void setupApplicationSkin() {

	}

	@Override
	protected void initApplicationData() {
	}

	@Override
	protected void initApplicationListenner() {
	}

	@Override
	protected void onStart() {
		super.onStart();
		// 开始播放
		videoView.start();
		videoView.setFocusable(true);
	}

	@Override
	protected void handlerHandleMessage(Message msg) {
	}

	@Override
	public void requestDidFinished(SXBaseDataRequest request,
								   SXRequestResult requestResult) {
		super.requestDidFinished(request, requestResult);
		if (!requestResult.isResponseSuccess()) {
			requestResult.showErrorMessage(mContext);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
	}

	public void setVideoViewLayoutParams(int paramsType) {
		if (1 == paramsType) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			videoView.setLayoutParams(layoutParams);
		} else {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Any other type makes the view 50 pixels smaller than the display in each direction
			// and centres it. On a 1080 by 1920 screen that gives 1030 by 1870.
			videoHeight = dm.heightPixels - 50;
			videoWidth = dm.widthPixels - 50;

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					videoWidth, videoHeight);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			videoView.setLayoutParams(layoutParams);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		switch (what) {
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				Log.e("text", "媒体服务器死机");
				break;
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				Log.e("text", "发生未知错误");
				break;
			default:
				Log.e("text", "onError+"+what);
				break;
		}
		switch (extra) {
			case MediaPlayer.MEDIA_ERROR_IO:
				Log.e("text", "文件或网络相关的IO操作错误");
				break;
			case MediaPlayer.MEDIA_ERROR_MALFORMED:
				Log.e("text", "比特流编码标准或文件不符合相关规范");
				break;
			case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
				Log.e("text", "比特流编码标准或文件符合相关规范,但媒体框架不支持该功能");
				break;
			case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
				Log.e("text", "操作超时");
				break;
			default:
				Log.e("text", "onError+"+extra);
				break;
		}
		// Returning false leaves the error unhandled, so VideoView continues with its own error
		// handling, which includes calling the completion listener.
		return false;
	}


	@Override
	public void onPrepared(MediaPlayer mp) {
		// The bar stays visible until the player is prepared; if preparation fails, only onError
		// runs.
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false passes the touch on to the view's own handling, which shows or hides the
		// media controller.
		return  false;
	}


	@Override
	protected void onPause() {
		super.onPause();
		// The position must be read before stopPlayback, which releases the player.
		intPositionWhenPause = videoView.getCurrentPosition();
		videoView.stopPlayback();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (intPositionWhenPause >= 0) {
			// The pause released the player, so it is opened again and started from the saved
			// position. The position is reset to -1 so that a later resume without a pause does
			// not seek again.
			videoView.resume();
			videoView.seekTo(intPositionWhenPause);
			videoView.start();
			intPositionWhenPause = -1;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (videoView != null){
			videoView = null;
		}

	}
}
