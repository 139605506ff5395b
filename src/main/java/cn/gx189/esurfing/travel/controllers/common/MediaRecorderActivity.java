package cn.gx189.esurfing.travel.controllers.common;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import cn.gx189.esurfing.travel.R;

import java.io.IOException;

/**
 * MediaRecorder示例
 */
public class MediaRecorderActivity extends Activity implements
		SurfaceHolder.Callback {
	private Button start, stop;
	private SurfaceView surfaceview;
	private SurfaceHolder surfaceHolder;
	private MediaRecorder mediarecorder; // 录制视频的类

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Follows the sensor in all four orientations, subject to the user's rotation setting.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
		setContentView(R.layout.activity_media_recorder_video);
		init();
	}

	private void init() {
		start = (Button) findViewById(R.id.btn_video_start);
		stop = (Button) findViewById(R.id.btn_video_stop);
		start.setOnClickListener(new TestVideoListener());
		stop.setOnClickListener(new TestVideoListener());
		surfaceview = (SurfaceView) findViewById(R.id.videoView);
		SurfaceHolder holder = surfaceview.getHolder();// 取得holder
		holder.addCallback(this); // holder加入回调接口
		holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
		surfaceHolder = holder; // SurfaceHolder是SurfaceView的控制接口

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// A running recording is stopped and released first. Once these are cleared, the stop
		// button's null check skips stop() until a new recording is started.
		if (mediarecorder != null) {
			try {
				mediarecorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			mediarecorder.release();
		}
		surfaceview = null;
		surfaceHolder = null;
		mediarecorder = null;
	}

	class TestVideoListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// MediaRecorder setters must keep this order: source, then output format, then
			// encoder, size and frame rate, then prepare() and start(). Reordering throws
			// IllegalStateException.
			// A press while a recording runs is ignored.
			if (v == start && mediarecorder == null) {
				// 创建mediarecorder对象
				mediarecorder = new MediaRecorder();
				// 设置录制视频源为Camera(相机)
				mediarecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
				// 设置录制完成后视频的封装格式THREE_GPP为3gp.MPEG_4为mp4
				mediarecorder
						.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				// 设置录制的视频编码h263 h264
				mediarecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
				// 设置视频录制的分辨率。必须放在设置编码和格式的后面，否则报错
				mediarecorder.setVideoSize(176, 144);
				// 设置录制的视频帧率。必须放在设置编码和格式的后面，否则报错
				mediarecorder.setVideoFrameRate(20);
				// surfaceHolder is set only by the surface callbacks. Pressing start before
				// surfaceCreated or after surfaceDestroyed throws NullPointerException here.
				mediarecorder.setPreviewDisplay(surfaceHolder.getSurface());
				// 设置视频文件输出的路径
				mediarecorder.setOutputFile("/sdcard/love.3gp");
				// prepare() must come before start(). Failures are printed and the recorder is
				// released.
				try {
					// 准备、开始
					mediarecorder.prepare();
					mediarecorder.start();
				} catch (RuntimeException e) {
					e.printStackTrace();
					mediarecorder.release();
					mediarecorder = null;
				} catch (IOException e) {
					e.printStackTrace();
					mediarecorder.release();
					mediarecorder = null;
				}
			}
			if (v == stop) {
				if (mediarecorder != null) {
					// 停止. A stop before any frame is recorded throws; release still follows.
					try {
						mediarecorder.stop();
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
					// 释放资源
					mediarecorder.release();
					// Clearing the field after release makes a second stop press do nothing.
					mediarecorder = null;
				}
			}
		}

	}

}
