/*
 * Lets the user compose a topic for one channel as plain text, a cropped picture or a recorded
 * video, then publishes it through a chain of uploads. initApplicationData opens the first picker,
 * and onActivityResult stores the chosen media and sets isUploadImage or isUploadVideo. The submit
 * button starts the chain that matches those flags, and requestDidFinished runs each next step.
 * For a picture the steps are cover upload, then photo upload, then topic creation; for a video
 * they are thumbnail upload, then video upload, then topic creation. The shared fields carry each
 * uploaded URL forward into the final topic body.
 */
package cn.gx189.esurfing.travel.controllers.channel.enter;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.FileUtil;
import cn.com.altalix.android.utils.NameToast;
import cn.com.altalix.android.utils.PickImageUtils;
import cn.com.altalix.android.utils.SXImagesSelector;
import cn.com.altalix.android.utils.SXSoftKeyBoardManager;
import cn.com.altalix.android.utils.SXStringUtils;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.controllers.common.CropClipActivity;
import cn.gx189.esurfing.travel.model.TopicModel;
import cn.gx189.esurfing.travel.requests.topic.CreateTopicRequest;
import cn.gx189.esurfing.travel.requests.topic.UploadPhotoCoverRequest;
import cn.gx189.esurfing.travel.requests.topic.UploadPhotoRequest;
import cn.gx189.esurfing.travel.requests.topic.UploadVideoImageRequest;
import cn.gx189.esurfing.travel.requests.topic.UploadVideoRequest;
import cn.gx189.esurfing.travel.view.ChannelReleasePopupwindow;
import cn.gx189.esurfing.travel.view.cropclip.ImageTools;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发布话题
 */
public class ChannelReleaseTopicActivity extends SXBaseActivity implements View.OnClickListener {
	private EditText edit_channel_release;//编辑框
	private ImageView image_add;
	private ImageView iv_delete;
	private RelativeLayout rl_main;
	/**
	 * Request codes that onActivityResult uses to tell the album, camera, crop and video results
	 * apart, so the four values must stay distinct.
	 */
	private static final short SELECT_IMAGE_ALBUM = 32;
	private static final short SELECT_IMAGE_CAMERA = 33;
	private static final short SELECT_IMAGE_CROP = 34;
	private static final short SELECT_IMAGE_VIDEO = 35;
	private ChannelReleasePopupwindow popupWindow;
	private String channelid;
	/**
	 * Passed to the album and video pickers, and also the file where toSaveBitmap writes the video
	 * thumbnail that is uploaded as the video image; it is deleted after publishing, on delete,
	 * and before every new pick.
	 */
	private Uri imageCover = Uri.parse("file:///sdcard/tempcover.jpg");//封面图
	private static final String IMAGE_COVER_FILE_LOCATION = "file:///sdcard/tempcover.jpg";//封面图
	private Uri imagePhoto = Uri.parse("file:///sdcard/tempurl.jpg");//照片
	private static final String IMAGE_URL_FILE_LOCATION = "file:///sdcard/tempurl.jpg";//照片
	private Uri videoUrl = Uri.parse("file:///sdcard/temp.mp4");//视频
	private static final String VIDEO_FILE_LOCATION = "file:///sdcard/temp.mp4";//视频
	/**
	 * Album file path, used by the photo upload when type is 0.
	 */
	private String imageUrl;
	/**
	 * Path of the cropped picture returned by CropClipActivity, uploaded as the cover.
	 */
	private String imageCovers;
	/**
	 * Start empty and are filled from upload responses before the create-topic body that embeds
	 * them is built.
	 */
	private String vImageUrl = "";
	private String vImageCover = "";
	/**
	 * Choose which chain the submit button starts; an image is checked first, so it wins if both
	 * flags are ever true.
	 */
	private boolean isUploadImage = false;
	private boolean isUploadVideo = false;
	private Map<String, String> topicParams;
	/**
	 * Gallery path of the recorded video, deleted once it has been copied into videoUrl.
	 */
	private String localPath = "";
	/**
	 * Chooses between the album helper for API 19 and up and a plain ACTION_GET_CONTENT intent.
	 */
	private boolean isHighVersion = Build.VERSION.SDK_INT >= 19;
	/**
	 * Records the source of the picture so the photo upload knows whether to send imageUrl or
	 * imagePhoto.
	 */
	private int type = -1;//0相册，1拍照

	@Override
	protected void initApplicationView() {
		// The layout must be set before the findViewById lookups below, or they would find
		// nothing.
		this.setContentView(R.layout.activity_channel_release);
		super.initApplicationView();
		this.pushActivityToStack(this);
		image_add = (ImageView) this.findViewById(R.id.image_add);
		iv_delete = (ImageView) this.findViewById(R.id.iv_delete);
		edit_channel_release = (EditText) this.findViewById(R.id.edit_channel_release);
		rl_main = (RelativeLayout) this.findViewById(R.id.rl_main);
		// Read here because initApplicationData copies it into topicParams.
		channelid = getIntent().getStringExtra("channelid");
	}

	@Override
	protected void setupApplicationSkin() {
		edit_channel_release.getBackground().setAlpha(80);
		bt_top_right.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initApplicationData() {
		setTitle("发布");
		bt_top_right.setText("提交");
		// One parameter map is reused by all three create-topic paths, which overwrite body and
		// type each time; title is always the fixed literal.
		topicParams = new HashMap<String, String>();
		topicParams.put("channelid", channelid);
		topicParams.put("title", "title");
		// The launch extra picks the first picker: "0" opens the album, "1" records video and "2"
		// takes a photo, so the extra must be present or equals is called on null.
		if (getIntent().getStringExtra("type").equals("0")) {
			if (isHighVersion) {
				SXImagesSelector.selectHighVersionFromAlbum(mActivity, imageCover, SELECT_IMAGE_ALBUM);
			} else {
				Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
				getAlbum.setType("image/*");
				startActivityForResult(getAlbum, SELECT_IMAGE_ALBUM);
			}
		} else if (getIntent().getStringExtra("type").equals("1")) {
			SXImagesSelector.selectVideoFromCamera(mActivity, imageCover, SELECT_IMAGE_VIDEO, (float) 0.8, 120000);
		} else if (getIntent().getStringExtra("type").equals("2")) {
			SXImagesSelector.selectFromCamera(mActivity, imagePhoto, SELECT_IMAGE_CAMERA);
		}
	}

	@Override
	protected void initApplicationListenner() {
		image_add.setOnClickListener(this);
		iv_delete.setOnClickListener(this);
		bt_top_right.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored and leave all state as it was.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				//相册
				case SELECT_IMAGE_ALBUM:
					type = 0;
					if (isHighVersion) {
						// On API 19 and up the returned Uri is turned into a file path by
						// PickImageUtils instead of the MediaStore query below.
						imageUrl = PickImageUtils.getPath(mContext, data.getData());
					} else {
						ContentResolver resolver = getContentResolver();
						try {
							Uri originalUri = data.getData();        //获得图片的uri
							Bitmap bm = MediaStore.Images.Media.getBitmap(resolver, originalUri);        //显得到bitmap图片

							String[] proj = {MediaStore.Images.Media.DATA};
							// Looks up the MediaStore DATA column to get the file path behind the
							// content Uri.
							Cursor cursor = managedQuery(originalUri, proj, null, null, null);
							int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							cursor.moveToFirst();
							imageUrl = cursor.getString(column_index);
						} catch (IOException e) {
							NameToast.show(this, "图片或视频选择失败");
						}
					}
					// Album and camera pictures both pass through the crop screen, whose result
					// comes back as SELECT_IMAGE_CROP.
					Intent intent = new Intent(mContext, CropClipActivity.class);
					intent.putExtra("url", imageUrl);
					startActivityForResult(intent, SELECT_IMAGE_CROP);
					break;
				case SELECT_IMAGE_CAMERA://相机
					type = 1;
					Intent cameraIntent = new Intent(mContext, CropClipActivity.class);
					// The camera wrote its picture to imagePhoto, the Uri given to
					// selectFromCamera.
					cameraIntent.putExtra("url", imagePhoto.getPath());
					startActivityForResult(cameraIntent, SELECT_IMAGE_CROP);
					break;
				case SELECT_IMAGE_CROP: //剪切
					imageCovers = data.getStringExtra("path");
					// Only a crop file that exists enables the image upload; otherwise the flags
					// stay as they were.
					if (FileUtil.isExists(imageCovers)) {
						Bitmap image = ImageTools.getLoacalBitmap(imageCovers); //把文件转换成Bitmap
						image_add.setImageBitmap(image);
						iv_delete.setVisibility(View.VISIBLE);
						isUploadImage = true;
					} else {
						NameToast.show(mContext, "裁剪失败...");
					}
					break;
				case SELECT_IMAGE_VIDEO: //录像
					try {
						// Copies the recorded video into videoUrl's file 1024 bytes at a time, and
						// the loop ends once read returns 0 or -1.
						InputStream in = getContentResolver().openAssetFileDescriptor(data.getData(), "r").createInputStream();
						OutputStream out = new FileOutputStream(new File(videoUrl.getPath()));
						byte[] buf = new byte[1024];
						int len;
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
						in.close();
						out.close();
						Uri localUri = data.getData();
						// Finds the gallery file path of the recording so that copy can be deleted
						// below.
						Cursor cursor = getContentResolver().query(localUri, null, null, null, null);
						if (cursor != null && cursor.moveToNext()) {
							localPath = cursor.getString(cursor.getColumnIndex("_data"));
						}
						// A MICRO_KIND thumbnail is made from the copied file, shown in image_add
						// and saved by toSaveBitmap, which also switches the flags to video.
						Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoUrl.getPath(), MediaStore.Video.Thumbnails.MICRO_KIND);
						image_add.setImageBitmap(bitmap);
						iv_delete.setVisibility(View.VISIBLE);
						toSaveBitmap(bitmap);
					} catch (Exception e) {
						NameToast.show(this, "录制视频出错!");
						e.printStackTrace();
					}
					// Runs even after an exception in the copy, deleting whatever localPath holds
					// at that point.
					if (FileUtil.isExists(localPath)) {
						FileUtil.delete(localPath);
					}
					break;
			}
		}
	}

	@Override
	protected void handlerHandleMessage(Message msg) {
		super.handlerHandleMessage(msg);
	}

	@Override
	public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
		super.requestDidFinished(request, requestResult);
		// Any failed response shows its error and ends the chain here, while the flags and paths
		// stay set so submit can be pressed again.
		if (!requestResult.isResponseSuccess()) {
			requestResult.showErrorMessage(mContext);
		} else {
			// The text is read anew on each response, so edits made during the uploads reach the
			// final body.
			String releaseStr = edit_channel_release.getText().toString().trim();
			if (request instanceof UploadPhotoRequest) {
				JsonObject obj = (JsonObject) requestResult.responseData;
				// Every upload response is expected to be a JSON object with a "url" string.
				String url = obj.get("url").getAsString();

				CreateTopicRequest topicRequest = new CreateTopicRequest();
				Map<String, Object> bodyOri = new HashMap<>();

				// The single image entry pairs the photo URL with the cover URL from the step
				// before, always with width and height 300.
				Map<String, String> img = new HashMap<>();
				img.put("url", url);
				img.put("cover", vImageCover);
				img.put("width", "300");
				img.put("height", "300");
				List<Map<String, String>> images = new ArrayList<>();
				images.add(img);
				bodyOri.put("images", images);
				if (!TextUtils.isEmpty(releaseStr)) {
					bodyOri.put("text", releaseStr);
				}
				topicParams.put("body", new Gson().toJson(bodyOri));
				topicParams.put("type", SXStringUtils.toString(TopicModel.TOPIC_TYPE_PICTURE));
				topicRequest.setupWithListener(this, topicParams).execute();
			} else if (request instanceof UploadPhotoCoverRequest) {
				JsonObject obj = (JsonObject) requestResult.responseData;
				vImageCover = obj.get("url").getAsString();
				UploadPhotoRequest photoRequest = new UploadPhotoRequest();
				if (type == 0) {
					photoRequest.requestPostFile.put("file", imageUrl);
				} else if (type == 1) {
					photoRequest.requestPostFile.put("file", imagePhoto.getPath());
				}
				photoRequest.setupWithListener(this).execute();
			} else if ((request instanceof UploadVideoRequest)) {
				JsonObject obj = (JsonObject) requestResult.responseData;
				String url = obj.get("url").getAsString();

				CreateTopicRequest topicRequest = new CreateTopicRequest();
				Map<String, Object> bodyOri = new HashMap<>();
				Map<String, String> video = new HashMap<>();
				video.put("url", url);
				video.put("img_url", vImageUrl);
				video.put("duration", "2");
				video.put("width", "320");
				video.put("height", "640");
				List<Map<String, String>> videos = new ArrayList<>();
				videos.add(video);
				// "text" is always present in a video body, as "" when the box is empty, while a
				// picture body leaves it out; for example an empty box gives
				// {"text":"","videos":[...]}.
				bodyOri.put("text", "");
				bodyOri.put("videos", videos);
				if (!TextUtils.isEmpty(releaseStr)) {
					bodyOri.put("text", releaseStr);
				}
				topicParams.put("body", new Gson().toJson(bodyOri));
				topicParams.put("type", SXStringUtils.toString(TopicModel.TOPIC_TYPE_VIDEO));
				topicRequest.setupWithListener(this, topicParams).execute();

			} else if (request instanceof UploadVideoImageRequest) {
				JsonObject obj = (JsonObject) requestResult.responseData;
				vImageUrl = obj.get("url").getAsString();
				UploadVideoRequest videoRequest = new UploadVideoRequest();
				videoRequest.requestPostFile.put("file", videoUrl.getPath());
				videoRequest.setupWithListener(this).execute();
			} else if (request instanceof CreateTopicRequest) {
				// On success the activity broadcasts "NOTIFICATION_CHANNEL_RELOAD", finishes, and
				// removes the temporary cover and video files.
				Intent intent = new Intent("NOTIFICATION_CHANNEL_RELOAD");
				sendBroadcast(intent);
				finish();

				if (FileUtil.isExists(imageCover.getPath())) {
					FileUtil.delete(imageCover.getPath());
				}
				if (FileUtil.isExists(videoUrl.getPath())) {
					FileUtil.delete(videoUrl.getPath());
				}
				NameToast.show(mContext, "发布成功");
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_delete:
				// Clearing both flags makes the next submit a text-only post.
				iv_delete.setVisibility(View.GONE);
				isUploadVideo = false;
				isUploadImage = false;
				image_add.setImageResource(R.drawable.icon_addpic_focused);
				if (FileUtil.isExists(localPath)) {
					FileUtil.delete(localPath);
				}
				if (FileUtil.isExists(imageCover.getPath())) {
					FileUtil.delete(imageCover.getPath());
				}
				break;
			case R.id.image_add:
				// The keyboard is hidden before the popup appears at the bottom of rl_main.
				SXSoftKeyBoardManager.getSharedInstance().hideInputMethodManager(this);
				//实例化popWindow
				popupWindow = new ChannelReleasePopupwindow(this, itemsOnClick);
				popupWindow.showAtLocation(rl_main, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				break;
			case R.id.bt_top_nav_right:
				String releaseStr = edit_channel_release.getText().toString().trim();
				// Submit only starts the first request of a chain, and requestDidFinished carries
				// it on.
				if (isUploadImage) {
					//上传封面图
					UploadPhotoCoverRequest photoRequest = new UploadPhotoCoverRequest();
					photoRequest.requestPostFile.put("file", imageCovers);
					photoRequest.setupWithListener(this).execute();
				} else if (isUploadVideo) {

					UploadVideoImageRequest request = new UploadVideoImageRequest();
					request.requestPostFile.put("file", imageCover.getPath());
					request.setupWithListener(this).execute();

				} else {

					CreateTopicRequest request = new CreateTopicRequest();
					// A text-only post needs non-empty text after trimming; media posts may have
					// empty text.
					if (TextUtils.isEmpty(releaseStr)) {
						NameToast.show(mContext, "发布内容不能为空");
						return;
					}
					// For a text post the body is the plain trimmed text, not the JSON object that
					// media posts use.
					topicParams.put("body", releaseStr);
					topicParams.put("type", SXStringUtils.toString(TopicModel.TOPIC_TYPE_TEXT));
					request.setupWithListener(this, topicParams).execute();
				}
		}
	}

	/*
	 * 为弹出窗口实现监听类
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			popupWindow.dismiss();
			// The old cover file is removed before any new pick, so a thumbnail from an earlier
			// video is never uploaded again.
			FileUtil.delete(imageCover.getPath());
			switch (v.getId()) {
				case R.id.btn_take_photo:
					//照相
					SXImagesSelector.selectFromCamera(mActivity, imagePhoto, SELECT_IMAGE_CAMERA);
					break;
				case R.id.btn_pick_photo:
					//选择图片
					if (isHighVersion) {
						SXImagesSelector.selectHighVersionFromAlbum(mActivity, imageCover, SELECT_IMAGE_ALBUM);
					} else {
						Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
						getAlbum.setType("image/*");
						startActivityForResult(getAlbum, SELECT_IMAGE_ALBUM);
					}
					break;
				case R.id.btn_take_video:
					//录像
					SXImagesSelector.selectVideoFromCamera(mActivity, imageCover, SELECT_IMAGE_VIDEO, (float) 0.8, 120000);
					break;
				default:
					break;
			}
		}
	};

	//保存图片到SD卡里面
	public void toSaveBitmap(Bitmap bm) {
		// Any existing file at imageCover is removed first, then the thumbnail is written there as
		// a JPEG at quality 90.
		File f = new File(imageCover.getPath());
		if (f.exists()) {
			f.delete();
		}
		try {
			FileOutputStream out = new FileOutputStream(f);
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The flag is set even when the JPEG write throws, because both exceptions are caught
		// above. The recorded video takes the place of a picked image.
		isUploadVideo = true;
		isUploadImage = false;
	}
}
