/*
 * Profile screen for the logged-in member. It reads the member cached under "KEY_LOGIN_USER",
 * shows the avatar, the nickname as a hint and the mobile number, and switches between view and
 * edit mode with the top-right button. In edit mode, tapping the avatar lets the user take a photo
 * or pick one from the album. The image then goes through CropClipActivity, whose output path is
 * kept in imageCover and flagged by isUploading. Saving either sends ModifyUserInfoRequest
 * straight away, or first uploads the cropped file with UploadHeadFaceRequest and sends the
 * profile update from requestDidFinished, adding the returned URL to the shared params map. A
 * successful update writes the returned member back to the cache, sends a reload broadcast and
 * asks the Application to refresh its login member. The current mode is stored in edit_nickname's
 * focusable flag.
 */
package cn.gx189.esurfing.travel.controllers.member;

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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.altalix.android.SXBaseApplication;
import cn.com.altalix.android.cache.BaseDataCacheManager;
import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.FileUtil;
import cn.com.altalix.android.utils.ImageHelper;
import cn.com.altalix.android.utils.NameToast;
import cn.com.altalix.android.utils.PickImageUtils;
import cn.com.altalix.android.utils.Px2Dip;
import cn.com.altalix.android.utils.SXImagesSelector;
import cn.com.altalix.android.utils.SXSoftKeyBoardManager;
import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.controllers.common.CropClipActivity;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.requests.commons.UploadHeadFaceRequest;
import cn.gx189.esurfing.travel.requests.member.ModifyUserInfoRequest;
import cn.gx189.esurfing.travel.view.cropclip.ImageTools;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MemberEditorDataActivity extends SXBaseActivity {

    /**
     * Request codes that onActivityResult uses to tell the album, camera and crop results apart.
     */
    private static final short SELECT_IMAGE_ALBUM = 32;
    private static final short SELECT_IMAGE_CAMERA = 33;
    private static final short SELECT_IMAGE_CROP = 34;
    /**
     * Fixed file that the camera writes into; showList deletes it before each new pick.
     */
    private static final String IMAGE_FILE_LOCATION = "file:///sdcard/temp.jpg";
    private ImageLoader imageLoader;
    private ImageView iv_delete;
    private RelativeLayout rl_modify_mobile, rl_modify_password;
    private Uri imageUri = Uri.parse(IMAGE_FILE_LOCATION);
    /**
     * Set only after the crop step returns a file that exists; onClick uses it to decide whether
     * saving starts with an avatar upload.
     */
    private boolean isUploading = false;
    private String imageUrl;
    private String mobile;
    private MemberModel loginMember;
    private InputMethodManager imm;
    private DisplayImageOptions options;
    /**
     * KITKAT or later switches album picking to SXImagesSelector.selectHighVersionFromAlbum and
     * path lookup to PickImageUtils.
     */
    private boolean isHighVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? true : false;
    private ImageView iv_headface;
    private String imageCover;
    private TextView tv_mobile;
    private EditText edit_nickname;
    private String avatar;
    /**
     * Built in onClick when saving. The upload branch reads it again in requestDidFinished to add
     * "avatar", so it must be assigned before the upload request runs, which onClick does.
     */
    private Map<String, String> params;

    @Override
    protected void initApplicationView() {
        this.setContentView(R.layout.activity_member_editor_data);
        super.initApplicationView();
        this.pushActivityToStack(this);
        iv_headface = (ImageView) findViewById(R.id.iv_headface);
        iv_delete = (ImageView) findViewById(R.id.iv_delete);
        tv_mobile = (TextView) findViewById(R.id.tv_mobile);
        edit_nickname = (EditText) findViewById(R.id.edit_nickname);
        rl_modify_password = (RelativeLayout) findViewById(R.id.rl_modify_password);
        rl_modify_mobile = (RelativeLayout) findViewById(R.id.rl_modify_mobile);

        //读取个人基本信息
        loginMember = BaseDataCacheManager.getSharedInstance().getCachedObject("KEY_LOGIN_USER", MemberModel.class);
        avatar = loginMember.getAvatar();


        imageLoader = ImageLoader.getInstance();
        // An empty or failing avatar URL falls back to the default headface drawable. Images are
        // stretched to the view and given rounded corners with a 90 dp radius converted to pixels.
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.headface_default2x) // resource or drawable
                .showImageOnFail(R.drawable.headface_default2x)// resource or drawable
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                        .displayer(new RoundedBitmapDisplayer(Px2Dip.dip2px(mContext, 90)))
                .build();
        imageLoader.displayImage(avatar, iv_headface, options);
    }

    @Override
    protected void setupApplicationSkin() {

    }

    @Override
    protected void initApplicationData() {
        setTitle("个人资料");
        // The edit label shown here marks view mode; onClick swaps it for the save label while
        // editing.
        bt_top_right.setVisibility(View.VISIBLE);
        bt_top_right.setText("编辑");

        String nickname = loginMember.getNickname();
        mobile = loginMember.getMobile();

        // In view mode the nickname appears only as a hint and the text stays empty. Entering edit
        // mode copies the hint into the text, and a successful save turns the saved text into the
        // new hint.
        edit_nickname.setHint(nickname);
        tv_mobile.setText(loginMember.getMobile());

        // Non-focusable is the view-mode state that onClick and the text watcher test.
        edit_nickname.setClickable(false);
        edit_nickname.setFocusable(false);

    }

    @Override
    protected void initApplicationListenner() {
        iv_headface.setOnClickListener(this);
        // The avatar ignores taps until edit mode makes it clickable.
        iv_headface.setClickable(false);
        rl_modify_password.setOnClickListener(this);
        iv_delete.setOnClickListener(this);
        rl_modify_mobile.setOnClickListener(this);

        edit_nickname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The delete icon is shown only while the field is editable and holds non-blank
                // text.
                if (edit_nickname.isFocusable()) {
                    String str = edit_nickname.getText().toString().trim();
                    if (!TextUtils.isEmpty(str)) {
                        iv_delete.setVisibility(View.VISIBLE);
                    } else {
                        iv_delete.setVisibility(View.GONE);
                    }
                } else {
                    iv_delete.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Override
    protected void handlerHandleMessage(Message msg) {
        super.handlerHandleMessage(msg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SELECT_IMAGE_ALBUM:
                    // On KITKAT and later the returned URI is resolved to a file path by
                    // PickImageUtils. Older versions read the DATA column from MediaStore.
                    if (isHighVersion) {
                        imageUrl = PickImageUtils.getPath(mContext, data.getData());
                    } else {
                        ContentResolver resolver = getContentResolver();
                        try {
                            Uri originalUri = data.getData();
                            MediaStore.Images.Media.getBitmap(resolver, originalUri);

                            String[] proj = {MediaStore.Images.Media.DATA};
                            // Queries the picked URI for its file path column and reads the first
                            // row.
                            Cursor cursor = managedQuery(originalUri, proj, null, null, null);
                            int column_index = cursor
                                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            cursor.moveToFirst();
                            imageUrl = cursor.getString(column_index);

                        } catch (IOException e) {
                            NameToast.show(this, "图片或视频选择失败");
                        }
                    }
                    // Album and camera results both go to the crop screen with the source path in
                    // "url", and come back under SELECT_IMAGE_CROP.
                    Intent cropIntent = new Intent(mContext, CropClipActivity.class);
                    cropIntent.putExtra("url", imageUrl);
                    startActivityForResult(cropIntent, SELECT_IMAGE_CROP);
                    break;
                case SELECT_IMAGE_CAMERA:
                    Intent intent = new Intent(mContext, CropClipActivity.class);
                    // The camera wrote into imageUri, so its file path is the crop source.
                    intent.putExtra("url", imageUri.getPath());
                    startActivityForResult(intent, SELECT_IMAGE_CROP);
                    break;
                case SELECT_IMAGE_CROP:
                    // The crop screen returns its output file in "path". Only an existing file is
                    // previewed as a round bitmap and marked for upload; otherwise a toast is
                    // shown and isUploading keeps its value.
                    imageCover = data.getStringExtra("path");
                    if (FileUtil.isExists(imageCover)) {
                        iv_headface.setImageBitmap(ImageHelper.toRoundBitmap(ImageTools.getLoacalBitmap(imageCover)));
                        isUploading = true;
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
    public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
        super.requestDidFinished(request, requestResult);
        if (!requestResult.isResponseSuccess()) {
            requestResult.showErrorMessage(mContext);
        } else {
            // Second step of the avatar save: the upload reply is a JSON object whose "url"
            // becomes the avatar. For example, params {nickname: "Ann"} becomes {nickname: "Ann",
            // avatar: url} before the profile update is sent.
            if (request instanceof UploadHeadFaceRequest) {
                JsonObject body = (JsonObject) requestResult.responseData;
                avatar = body.get("url").getAsString();
                params.put("avatar", avatar);
                ModifyUserInfoRequest modifyUserInfoRequest = new ModifyUserInfoRequest();
                modifyUserInfoRequest.setupWithListener(this, params).execute();
            } else if (request instanceof ModifyUserInfoRequest) {
                NameToast.show(mContext, "修改资料成功");
                // Other screens can listen for this action to reload login data.
                sendBroadcast(new Intent("NOTIFICATION_LOGIN_RELOAD"));
                // Returns the field to view mode: it stops being focusable, the saved text becomes
                // the hint and the text is cleared, the same state initApplicationData sets up.
                edit_nickname.setClickable(false);
                edit_nickname.setFocusable(false);
                edit_nickname.setHint(edit_nickname.getText().toString().trim());
                edit_nickname.setText("");

                // The reply body is the updated member. Caching it under the login key and
                // refreshing the Application lets later reads see the new nickname and avatar.
                MemberModel memberModel = (MemberModel) requestResult.responseData;
                BaseDataCacheManager.getSharedInstance().addObject("KEY_LOGIN_USER", memberModel);
                Application application = (Application) SXBaseApplication.getSharedInstance();
                application.refreshLoginMember();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_top_nav_right:
                // A focusable field means the screen is in edit mode, so this press saves;
                // otherwise it enters edit mode.
                if (edit_nickname.isFocusable()) {
                    iv_headface.setClickable(false);
                    bt_top_right.setText("编辑");
                    params = new HashMap<String, String>();
                    String nickname = edit_nickname.getText().toString().trim();
                    params.put("nickname", nickname);
                    // Without a new cropped image, the cached avatar URL is resent with the
                    // nickname in a single request.
                    if (!isUploading) {
                        SXSoftKeyBoardManager.getSharedInstance().hideInputMethodManager(this);
                        params.put("avatar", loginMember.getAvatar());
                        ModifyUserInfoRequest modifyUserInfoRequest = new ModifyUserInfoRequest();
                        modifyUserInfoRequest.setupWithListener(this, params).execute();
                    } else {
                        UploadHeadFaceRequest uploadHeadFaceRequest = new UploadHeadFaceRequest();
                        // The cropped file is posted under the "headface" field; params is not
                        // sent here and is used once the upload reply arrives.
                        uploadHeadFaceRequest.requestPostFile.put("headface", imageCover);
                        uploadHeadFaceRequest.setupWithListener(this).execute();
                    }
                } else {
                    bt_top_right.setText("保存");
                    iv_headface.setClickable(true);
                    edit_nickname.setClickable(true);
                    edit_nickname.setFocusable(true);
                    edit_nickname.setFocusableInTouchMode(true);
                    edit_nickname.requestFocus();
                    // Copies the hint into the text and moves the caret to its end. For a hint of
                    // "Ann" (length 3), the selection start is 0, which is at most 3, so the caret
                    // is placed at index 3.
                    edit_nickname.setText(edit_nickname.getHint());
                    int index = edit_nickname.getSelectionStart();
                    if (index <= edit_nickname.getHint().length()) {
                        edit_nickname.setSelection(edit_nickname.getHint().length());
                    }
                }
                break;
            case R.id.iv_delete:
                // Emptying the text fires the watcher, which hides this delete icon.
                edit_nickname.setText("");
                break;
            case R.id.iv_headface:
                showList();
                break;
            case R.id.rl_modify_password:
                Intent passwordIntent = new Intent(mContext, MemberModifyPasswordActivity.class);
                startActivity(passwordIntent);
                break;
            case R.id.rl_modify_mobile:
                Intent mobileIntent = new Intent(mContext, MemberModifyMobileActivity.class);
                startActivity(mobileIntent);
                break;
            default:
                break;
        }
    }

    private void showList() {
        /* 用于选择头像的对话框 */
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("修改头像");
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Removes any earlier capture at the temp path before a new camera or album pick
                // starts.
                FileUtil.delete(imageUri.getPath());
                switch (which) {
                    // `which` follows the order of the items given to setItems: 0 is the camera, 1
                    // is the album.
                    case 0:
                        SXImagesSelector.selectFromCamera(mActivity, imageUri, SELECT_IMAGE_CAMERA);
                        break;
                    case 1:
                        if (isHighVersion){
                            SXImagesSelector.selectHighVersionFromAlbum(mActivity, imageUri, SELECT_IMAGE_ALBUM);
                        }else {
                            // Before KITKAT the album is opened with a generic get-content intent
                            // limited to images, and onActivityResult resolves its result through
                            // MediaStore.
                            Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
                            getAlbum.setType("image/*");
                            startActivityForResult(getAlbum, SELECT_IMAGE_ALBUM);
                        }
                        break;
                }
            }
        };
        builder.setItems(new String[]{"拍照", "相册"}, listener);
        Dialog dialog = builder.create();
        dialog.show();
    }

}
