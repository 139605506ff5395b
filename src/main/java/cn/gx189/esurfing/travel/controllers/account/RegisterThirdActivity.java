/*
 * Runs the last registration step, which collects a nickname, a password typed twice and an
 * optional avatar image. The mobile number and check code come from the launching intent's extras.
 * The avatar comes from the camera or the album, always passes through CropClipActivity, and is
 * previewed as a round bitmap. Submitting with a cropped image first sends UploadHeadFaceRequest,
 * and its callback then sends RegisterRequest with the returned URL; without an image,
 * RegisterRequest goes out at once with an empty avatar. A successful registration caches the
 * login name, password and member model, then calls loginApp.
 */
package cn.gx189.esurfing.travel.controllers.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.com.altalix.android.SXBaseApplication;
import cn.com.altalix.android.cache.BaseDataCacheManager;
import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.FileUtil;
import cn.com.altalix.android.utils.ImageHelper;
import cn.com.altalix.android.utils.NameToast;
import cn.com.altalix.android.utils.PickImageUtils;
import cn.com.altalix.android.utils.SXImagesSelector;
import cn.com.altalix.android.utils.SXSoftKeyBoardManager;
import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.controllers.MainFragmentActivity;
import cn.gx189.esurfing.travel.controllers.common.CropClipActivity;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.requests.account.RegisterRequest;
import cn.gx189.esurfing.travel.requests.commons.UploadHeadFaceRequest;
import cn.gx189.esurfing.travel.view.cropclip.ImageTools;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 注册
 */
public class RegisterThirdActivity extends SXBaseActivity {

	/**
	 * Request codes that tell the three results apart in onActivityResult; the camera and album
	 * results both lead on to the crop request.
	 */
	private static final short SELECT_IMAGE_ALBUM = 32;
	private static final short SELECT_IMAGE_CAMERA = 33;
	private static final short SELECT_IMAGE_CROP = 34;
	/**
	 * Path of the image picked from the album, handed to the crop screen as its "url" extra.
	 */
	private String imageUrl;
	/**
	 * Path of the cropped file returned by the crop screen; it is uploaded under the "headface"
	 * key.
	 */
	private String imageCover;
	/**
	 * Becomes true only once the crop result file exists; bt_next reads it to choose between
	 * uploading first or registering directly.
	 */
	private boolean isUpload = false;
	// 保存照片或视频路径值
	private Uri imageUri = Uri.parse(IMAGE_FILE_LOCATION);
	/**
	 * Fixed file URI that both selectors are given as their target; after a camera result its path
	 * is what gets cropped.
	 */
	private static final String IMAGE_FILE_LOCATION = "file:///sdcard/temp.jpg";
	/**
	 * Value sent as the "avatar" parameter: it is "" at start and when no image is chosen, or the
	 * "url" from the upload response.
	 */
	private String avatar;
	
	/**
	 * True on API 19 and above; it picks both the album selector and how the picked content URI is
	 * turned into a file path.
	 */
	private boolean isHighVersion = Build.VERSION.SDK_INT >= 19;

	private EditText et_nickname, et_password, et_passwordcode;
	private ImageView image_headface, image_camera;
	private Button bt_next;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	@Override
	protected void initApplicationView() {
		setContentView(R.layout.activity_register_second);
		super.initApplicationView();
		pushActivityToStack(this);
		et_nickname = (EditText) findViewById(R.id.et_nickname);
		et_password = (EditText) findViewById(R.id.et_password);
		et_passwordcode = (EditText) findViewById(R.id.et_passwordcode);
		image_headface = (ImageView) findViewById(R.id.image_headface);
		image_camera = (ImageView) findViewById(R.id.image_camera);
		bt_next = (Button) findViewById(R.id.bt_next);
		avatar = "";
		imageLoader = ImageLoader.getInstance();
		// Used only when the empty avatar is displayed, so the my_highlight placeholder shows with
		// a corner radius of 90.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.my_highlight)
		.showImageOnFail(R.drawable.my_highlight)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.displayer(new RoundedBitmapDisplayer(90)).build();
	}

	@Override
	protected void setupApplicationSkin() {
	}

	@Override
	protected void initApplicationData() {
		// Gives the nickname field focus when the screen opens.
		et_nickname.setFocusable(true);
		et_nickname.setFocusableInTouchMode(true);
		et_nickname.requestFocus();
		setTitle("帐户设置");
	}

	@Override
	protected void initApplicationListenner() {
		bt_next.setOnClickListener(this);
		image_headface.setOnClickListener(this);
		// Enables bt_next and turns it blue only while the trimmed nickname is non-empty;
		// otherwise it is gray and not clickable.
		et_nickname.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String userName = et_nickname.getText().toString().trim();
				if (TextUtils.isEmpty(userName)) {
					bt_next.setClickable(false);
					bt_next.setBackgroundResource(R.drawable.button_circle_gray);
				} else {
					bt_next.setClickable(true);
					bt_next.setBackgroundResource(R.drawable.button_circle_blue);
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
	}

	@Override
	protected void handlerHandleMessage(Message msg) {
		switch (msg.what) {

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored, so imageUri, imageCover and isUpload keep their earlier
		// values.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// The camera wrote into imageUri, so its file path is what gets cropped.
			case SELECT_IMAGE_CAMERA:
				Intent intent = new Intent(mContext, CropClipActivity.class);
				intent.putExtra("url", imageUri.getPath());
				startActivityForResult(intent, SELECT_IMAGE_CROP);
				break;
			case SELECT_IMAGE_ALBUM:
				// On API 19+ PickImageUtils resolves the content URI; older versions query the
				// MediaStore DATA column instead.
				if (isHighVersion) {
					imageUrl = PickImageUtils.getPath(mContext, data.getData());
				} else {
					ContentResolver resolver = getContentResolver();
					try {
						Uri originalUri = data.getData();
						// The decoded bitmap is not kept; the call's IOException path is what
						// leads to the failure toast.
						MediaStore.Images.Media.getBitmap(resolver, originalUri);
						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor cursor = managedQuery(originalUri, proj, null,
								null, null);
						int column_index = cursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						imageUrl = cursor.getString(column_index);

					} catch (IOException e) {
						NameToast.show(this, "图片或视频选择失败");
					}
				}
				// The crop screen is started after either branch, using whatever imageUrl holds at
				// this point.
				Intent intent2 = new Intent(mContext, CropClipActivity.class);
				intent2.putExtra("url", imageUrl);
				startActivityForResult(intent2, SELECT_IMAGE_CROP);
				break;
			case SELECT_IMAGE_CROP:
				// The crop screen returns its file in the "path" extra; only an existing file
				// updates the preview, hides the camera icon and arms the upload.
				imageCover = data.getStringExtra("path");
				if (FileUtil.isExists(imageCover)) {
					image_headface.setImageBitmap(ImageHelper
							.toRoundBitmap(ImageTools
									.getLoacalBitmap(imageCover)));
					image_camera.setVisibility(View.GONE);
					isUpload = true;
				} else {
					NameToast.show(mContext, "加载失败...");
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void requestDidFinished(SXBaseDataRequest request,
			SXRequestResult requestResult) {
		super.requestDidFinished(request, requestResult);
		// Any failed request shows the server's error and stops the chain, so a failed upload
		// never goes on to register.
		if (requestResult.isResponseSuccess() == false) {
			requestResult.showErrorMessage(mContext);
		} else if (request instanceof RegisterRequest) {
			NameToast.show(mContext, "注册成功，欢迎您");
			// The mobile number from the intent is stored as the login name and the trimmed
			// password as the login password, together with the member model, before loginApp is
			// called.
			BaseDataCacheManager.getSharedInstance().addObject(
					"KEY_LOGIN_USER_NAME",
					getIntent().getStringExtra("mobile"));
			BaseDataCacheManager.getSharedInstance().addObject(
					"KEY_LOGIN_USER_PASSWORD",
					et_password.getText().toString().trim());
			MemberModel memberModel = (MemberModel) requestResult.responseData;
			BaseDataCacheManager.getSharedInstance().addObject(
					"KEY_LOGIN_USER", memberModel);
			Application application = (Application) SXBaseApplication
					.getSharedInstance();
			application.loginApp();
			SXSoftKeyBoardManager.getSharedInstance().hideInputMethodManager(
					this);
			popToTheActivity(MainFragmentActivity.class);
		} else if (request instanceof UploadHeadFaceRequest) {
			// The upload response is JSON with a "url" field, which becomes the avatar. Nickname
			// and password are read again from the fields at this point, so edits made during the
			// upload are what get sent.
			JsonObject object = (JsonObject) requestResult.responseData;
			avatar = object.get("url").getAsString();
			String nickname = et_nickname.getText().toString().trim();
			String passwrod = et_password.getText().toString().trim();
			String mobile = getIntent().getStringExtra("mobile");
			String checkcode = getIntent().getStringExtra("checkcode");

			RegisterRequest registerRequest = new RegisterRequest();
			Map<String, String> params = new HashMap<String, String>();
			params.put("loginname", mobile);
			params.put("nickname", nickname);
			params.put("password", passwrod);
			params.put("checkcode", checkcode);
			params.put("avatar", avatar);
			registerRequest.setupWithListener(this, params).execute();
		}
	}

	@Override
	public void onClick(View v) {
		// Both values come from the previous step through the intent and are read on every click,
		// even for the avatar tap.
		String mobile = getIntent().getStringExtra("mobile");
		String checkcode = getIntent().getStringExtra("checkcode");
		switch (v.getId()) {
		case R.id.bt_next:
			String nickname = et_nickname.getText().toString().trim();
			String passwrod = et_password.getText().toString().trim();
			String passwrodcode = et_passwordcode.getText().toString().trim();
			// Checks run in order: nickname, then password, then confirmation, and only the first
			// failure is shown. For example, nickname "a", password "x" and confirmation "y" reach
			// the mismatch toast.
			if (TextUtils.isEmpty(nickname)) {
				NameToast.show(mContext, "您输入的昵称不能为空");
			} else if (TextUtils.isEmpty(passwrod)) {
				NameToast.show(mContext, "您输入的密码不能为空");
			} else if (!passwrodcode.equals(passwrod)) {
				NameToast.show(mContext, "两次输入的密码不一致");
			} else {
				// With a cropped image, registration is deferred to requestDidFinished once the
				// upload returns its URL.
				if (isUpload) {
					UploadHeadFaceRequest uploadHeadFaceRequest = new UploadHeadFaceRequest();
					uploadHeadFaceRequest.requestPostFile
							.put("headface", imageCover);
					uploadHeadFaceRequest.setupWithListener(this).execute();
				} else {
					avatar = "";
					// Displaying the empty URI shows the placeholder set in options, replacing any
					// earlier preview.
					imageLoader.displayImage(avatar, image_headface, options);
					RegisterRequest registerRequest = new RegisterRequest();
					Map<String, String> params = new HashMap<String, String>();
					params.put("loginname", mobile);
					params.put("nickname", nickname);
					params.put("password", passwrod);
					params.put("checkcode", checkcode);
					params.put("avatar", avatar);
					registerRequest.setupWithListener(this, params).execute();
				}
			}
			break;
		case R.id.image_headface:
			// The keyboard is hidden so it does not cover the picker dialog.
			SXSoftKeyBoardManager.getSharedInstance()
					.hideInputMethodManager(this);
			showList();
			break;
		}
	}

	private void showList() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("修改头像");
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// which is the index of the tapped item in the array below: 0 is the camera and 1
				// is the album.
				switch (which) {
				case 0:// 拍照
					SXImagesSelector.selectFromCamera(mActivity, imageUri,
							SELECT_IMAGE_CAMERA);
					break;
				case 1:// 相册
					if (isHighVersion) {
						// On API 19+ the library selector is used; older versions send a plain
						// GET_CONTENT intent for images.
						SXImagesSelector.selectHighVersionFromAlbum(mActivity, imageUri,
								SELECT_IMAGE_ALBUM);
					} else {
						Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
						getAlbum.setType("image/*");
						startActivityForResult(getAlbum, SELECT_IMAGE_ALBUM);
					}					
					break;
				default:
					break;
				}
			}
		};
		builder.setItems(new String[] { "拍照", "相册"}, listener);
		Dialog dialog = builder.create();
		dialog.show();
	}

}
