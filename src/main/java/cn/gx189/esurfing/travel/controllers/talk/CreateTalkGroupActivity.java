/*
 * Creates a talk group from a typed name and an optional avatar. The avatar comes from the camera
 * or the album, passes through CropClipActivity, and onActivityResult chains these steps by
 * request code until a cropped file path is stored and isUploading is set. Tapping the top-right
 * button checks the name and builds params. If an avatar was picked, the image is uploaded first,
 * and requestDidFinished adds the returned url as "cover" before sending CreateGroupRequest;
 * otherwise the group is created with an empty cover. Because params is built in onClick and read
 * back in requestDidFinished, the create step only works after a valid tap. On success
 * AddMemberCreateGroupActivity opens with the new group.
 */
package cn.gx189.esurfing.travel.controllers.talk;

import android.app.Activity;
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
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.FileUtil;
import cn.com.altalix.android.utils.ImageHelper;
import cn.com.altalix.android.utils.NameToast;
import cn.com.altalix.android.utils.PickImageUtils;
import cn.com.altalix.android.utils.SXImagesSelector;
import cn.com.altalix.android.utils.SXSoftKeyBoardManager;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.controllers.common.CropClipActivity;
import cn.gx189.esurfing.travel.model.TalkGroupModel;
import cn.gx189.esurfing.travel.requests.commons.UploadHeadFaceRequest;
import cn.gx189.esurfing.travel.requests.talk.CreateGroupRequest;
import cn.gx189.esurfing.travel.view.cropclip.ImageTools;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 创建群组
 *
 */
public class CreateTalkGroupActivity extends SXBaseActivity {

    private final int TO_CREATEGROUP = 0x88;
    /**
     * Request codes that tell onActivityResult which step finished: album pick, camera shot or
     * crop.
     */
    private static final short SELECT_IMAGE_ALBUM = 32;
    private static final short SELECT_IMAGE_CAMERA = 33;
    private static final short SELECT_IMAGE_CROP = 34;

    private static final String IMAGE_FILE_LOCATION = "file:///sdcard/temp.jpg";
    private ImageView image_headface;
    private EditText edit_group_name;
    // 拍照改变头像
    private Uri imageUri = Uri.parse(IMAGE_FILE_LOCATION);
    private String imageUrl;// 图片的路径
    private String avatar = "";
    /**
     * Set only when a cropped file exists; decides in onClick whether the image is uploaded before
     * the group is created.
     */
    private boolean isUploading = false;
    /**
     * Built anew on each valid create tap and read again when the upload and create requests
     * finish.
     */
    private Map<String, String> params;
    private String imageCover;
    /**
     * True on API 19 (Android 4.4) and above; picks both how the album is opened and how its
     * result is turned into a path.
     */
    private boolean isHighVersion = Build.VERSION.SDK_INT >= 19;


    @Override
    protected void initApplicationView() {
        setContentView(R.layout.activity_session_create_group);
        super.initApplicationView();
        pushActivityToStack(this);

        image_headface = (ImageView) findViewById(R.id.image_headface);
        edit_group_name = (EditText) findViewById(R.id.edit_group_name);
        avatar = "";
    }

    @Override
    protected void setupApplicationSkin() {
        bt_top_right.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initApplicationData() {
        bt_top_right.setText("创建");
        setTitle("创建对讲组");

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides the soft keyboard when the screen stops, so it does not stay open over the next
        // screen.
        SXSoftKeyBoardManager.getSharedInstance().hideInputMethodManager(this);
    }

    @Override
    protected void initApplicationListenner() {
        // Avatar taps reach onClick, which opens the photo source dialog.
        image_headface.setOnClickListener(this);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored, so imageCover and isUploading keep their earlier
        // values.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case SELECT_IMAGE_ALBUM:
                    /**
                     * 4.4及以上系统通过PickImageUtils解析路径，4.4以下通过媒体库查询路径
                     * */
                    if (isHighVersion) {
                        // On newer systems the content uri is resolved to a file path by
                        // PickImageUtils.
                        imageUrl = PickImageUtils.getPath(mContext, data.getData());
                    } else {
                        ContentResolver resolver = getContentResolver();
                        try {
                            Uri originalUri = data.getData();
                            // Loading the bitmap is what can throw the IOException caught below;
                            // the bitmap itself is not kept.
                            MediaStore.Images.Media.getBitmap(resolver,
                                    originalUri);
                            String[] proj = {MediaStore.Images.Media.DATA};

                            // Queries the media DATA column of the picked uri to get the image's
                            // file path.
                            Cursor cursor = managedQuery(originalUri, proj, null, null, null);
                            // 获取图片路径所在列的索引
                            int column_index = cursor
                                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            // 将光标移至开头 ，这个很重要，不小心很容易引起越界
                            cursor.moveToFirst();
                            // 最后根据索引值获取图片路径
                            imageUrl = cursor.getString(column_index);
                        } catch (IOException e) {
                            // After the toast, control still falls through and launches the
                            // cropper with whatever imageUrl holds.
                            NameToast.show(this, "图片或视频选择失败");
                        }
                    }
                    // Both image sources hand a file path to CropClipActivity as "url", and its
                    // result returns here under SELECT_IMAGE_CROP.
                    Intent intent = new Intent(mContext, CropClipActivity.class);
                    intent.putExtra("url", imageUrl);
                    startActivityForResult(intent, SELECT_IMAGE_CROP);
                    break;
                case SELECT_IMAGE_CAMERA:// 从相机获得图像
                    Intent cameraIntent = new Intent(mContext, CropClipActivity.class);
                    cameraIntent.putExtra("url", imageUri.getPath());
                    startActivityForResult(cameraIntent, SELECT_IMAGE_CROP);
                    break;
                case SELECT_IMAGE_CROP:// 截取图片
                    // The cropper returns the cropped file in the "path" extra; only a file that
                    // exists is shown and marked for upload.
                    imageCover = data.getStringExtra("path");
                    if (FileUtil.isExists(imageCover)) {
                        // Shows the cropped image as a round preview in place of the avatar.
                        image_headface.setImageBitmap(ImageHelper.toRoundBitmap(ImageTools.getLoacalBitmap(imageCover)));
                        isUploading = true;
                    } else {
                        NameToast.show(mContext, "加载失败...");
                    }
                    break;
            }

        }
    }

    @Override
    protected void handlerHandleMessage(Message msg) {
        switch (msg.what) {
        }
    }

    @Override
    public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
        super.requestDidFinished(request, requestResult);
        if (!requestResult.isResponseSuccess()) {
            requestResult.showErrorMessage(mContext);
        } else if (request instanceof UploadHeadFaceRequest) {
            // The upload reply is a JSON object whose "url" string becomes the group's cover.
            JsonObject jsonObject = (JsonObject) requestResult.responseData;
            avatar = jsonObject.get("url").getAsString();
            // Reuses the params built in onClick, so the create request carries both the name and
            // the uploaded cover.
            params.put("cover", avatar);
            CreateGroupRequest createGroupRequest = new CreateGroupRequest();
            createGroupRequest.setupWithListener(this, params).execute();
        } else if (request instanceof CreateGroupRequest) {
            TalkGroupModel talkGroupModel = (TalkGroupModel) requestResult.responseData;
            // The next screen gets the created group plus the name and cover taken back from
            // params.
            Intent intent = new Intent(mContext, AddMemberCreateGroupActivity.class);
            intent.putExtra("talkGroupModel", talkGroupModel);
            intent.putExtra("name", params.get("name"));
            intent.putExtra("cover", params.get("cover"));
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        SXSoftKeyBoardManager.getSharedInstance().hideInputMethodManager(this);
        switch (v.getId()) {
            case R.id.bt_top_nav_right:
                // Trimmed, so a name of only spaces counts as empty and is rejected.
                String sName = edit_group_name.getText().toString().trim();
                if (TextUtils.isEmpty(sName)) {
                    NameToast.show(mContext, "对不起，群组名不能为空");
                } else {
                    params = new HashMap<String, String>();
                    params.put("name", sName);
                    if (isUploading) {
                        UploadHeadFaceRequest uploadHeadFaceRequest = new UploadHeadFaceRequest();
                        // The cropped file goes under the "headface" field; the name waits in
                        // params until the upload succeeds.
                        uploadHeadFaceRequest.requestPostFile.put("headface", imageCover);
                        uploadHeadFaceRequest.setupWithListener(this).execute();
                    } else {
                        // Without a picked image the group is created straight away with an empty
                        // cover.
                        params.put("cover", "");
                        CreateGroupRequest createGroupRequest = new CreateGroupRequest();
                        createGroupRequest.setupWithListener(this, params).execute();
                    }
                }

                break;
            case R.id.image_headface:
                // 弹出的列表
                showList();
                break;
        }
    }

    // 显示列表
    private void showList() {
        // The item order "拍照", "相册" set below maps to which 0 for the camera and 1 for the album.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("修改头像");

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:// 拍照
                        // The camera writes to imageUri, and its result comes back under
                        // SELECT_IMAGE_CAMERA.
                        SXImagesSelector.selectFromCamera(mActivity, imageUri, SELECT_IMAGE_CAMERA);
                        break;
                    case 1:// 相册
                        // 根据不同版本的android用不同的方式去获取相册，主要是为了适配版本
                        if (isHighVersion) {
                            SXImagesSelector.selectHighVersionFromAlbum(mActivity, imageUri, SELECT_IMAGE_ALBUM);
                        } else {
                            // Below API 19 the album is opened with ACTION_GET_CONTENT limited to
                            // image types.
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
        builder.setItems(new String[]{"拍照", "相册"}, listener);
        Dialog dialog = builder.create();
        dialog.show();
    }


}
