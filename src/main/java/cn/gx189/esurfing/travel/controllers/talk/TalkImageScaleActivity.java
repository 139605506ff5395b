package cn.gx189.esurfing.travel.controllers.talk;

import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.BitmapUtils;
import cn.gx189.esurfing.travel.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.polites.android.GestureImageView;

public class TalkImageScaleActivity extends SXBaseActivity {
	private GestureImageView mGI;
	private Button bt_save, bt_setting;
	private String mUrl;

	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private String localImagePath;
	private Bitmap bitMap;

	@Override
	protected void initApplicationView() {
		setContentView(R.layout.activity_image_scale);
		super.initApplicationView();
		mGI = (GestureImageView) this.findViewById(R.id.image);
		bt_setting = (Button) this.findViewById(R.id.bt_setting);
		bt_save = (Button) this.findViewById(R.id.bt_save);

		mUrl = this.getIntent().getStringExtra("url");
		if (!mUrl.startsWith("http://") && !mUrl.startsWith("https://")) {
			mUrl = "file://" + mUrl;
		}

		// 图片加载初始化 begin
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.displayer(new RoundedBitmapDisplayer(15)).build();
		// 图片加载初始化 end

	}

	@Override
	protected void setupApplicationSkin() {
	}

	@Override
	protected void initApplicationData() {
		setTitle("大图详情");
	}

	@Override
	protected void initApplicationListenner() {
		bt_save.setOnClickListener(this);
		// Loading starts here, after the views exist. Only completion acts: a failed or cancelled
		// load leaves the view without an image.
		imageLoader.loadImage(mUrl, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				Log.i("ExternalStorage", "Scanned " + imageUri + ":");
				localImagePath = imageUri;
				bitMap = loadedImage;
				mGI.setImageBitmap(loadedImage);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}

	@Override
	protected void handlerHandleMessage(Message msg) {
		super.handlerHandleMessage(msg);
	}

	@Override
	public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
		super.requestDidFinished(request, requestResult);
		// Only failed responses are acted on, by showing their error message; success needs no
		// handling here.
		if (!requestResult.isResponseSuccess()) {
			requestResult.showErrorMessage(mContext);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_save:
			// The work runs off the main thread and reports nothing back to the screen. It reads
			// the extra again, so it gets the value without the prefix added to mUrl.
			new Thread(new Runnable() {
				@Override
				public void run() {
					String url = TalkImageScaleActivity.this.getIntent().getStringExtra("url");
					BitmapUtils.getBitmap(url, mContext);
				}
			}).start();

			break;
		}
	}
}
