/*
 * Shows and edits one talk group's details. The screen gets a group model from its intent, fetches
 * the server copy by group id, and fills in the id, name and cover from that response. Three
 * switches read and write per-group settings in the shared cache, under keys built from the group
 * id. The owner can rename the group and choose a new cover from the camera or the album; the
 * image goes through a crop screen, and on save the cropped file is uploaded first so the returned
 * url becomes the cover in the modify request. Any member can clear local history, open the member
 * or code screens, or quit the group, which broadcasts a reload and returns to the main screen.
 */
package cn.gx189.esurfing.travel.controllers.talk;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import cn.com.altalix.android.utils.SXStringUtils;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.adapters.talk.TalkGroupAddMemberAdapter;
import cn.gx189.esurfing.travel.adapters.talk.TalkGroupHorizontalScrollViewAdapter;
import cn.gx189.esurfing.travel.controllers.MainFragmentActivity;
import cn.gx189.esurfing.travel.controllers.common.CropClipActivity;
import cn.gx189.esurfing.travel.model.DataBaseCenter;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.model.TalkGroupModel;
import cn.gx189.esurfing.travel.requests.commons.UploadHeadFaceRequest;
import cn.gx189.esurfing.travel.requests.talk.GetTalkGroupInformationRequest;
import cn.gx189.esurfing.travel.requests.talk.ModifyGroupRequest;
import cn.gx189.esurfing.travel.requests.talk.QuitGroupRequest;
import cn.gx189.esurfing.travel.view.ChannelListView;
import cn.gx189.esurfing.travel.view.MyHorizontalScrollView;
import cn.gx189.esurfing.travel.view.cropclip.ImageTools;
import cn.gx189.esurfing.travel.view.slipbutton.OnChangedListener;
import cn.gx189.esurfing.travel.view.slipbutton.SlipButton;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class GroupInformationActivity extends SXBaseActivity implements View.OnClickListener{
	private final int TO_MODIFY_GROUP = 0x0111;

	private RelativeLayout rl_groupmember, rl_clear_cache,rl_code;
	private ChannelListView mlistView;
	private TalkGroupAddMemberAdapter mAdapter;
	private SlipButton chatslipbutton, roadslipbutton, disturbslipbutton;
	private TalkGroupModel model;
	private Button button_quit;
	private TextView tv_groupid;
	private MemberModel loginMember;
	private ImageView image_headface,iv_delete;
	private EditText edit_group_name;
	private String imageUrl, imageCover;
	private static final String IMAGE_FILE_LOCATION = "file:///sdcard/temp.jpg";//temp file	  
	/**
	 * This is the output target for the camera capture and for the high-version album pick; after
	 * a camera result, its path is what the crop screen receives.
	 */
	private Uri imageUri = Uri.parse(IMAGE_FILE_LOCATION);//The Uri to store the big bitmap 
	private static final short SELECT_IMAGE_ALBUM = 32; // 从相册中选择
	private static final short SELECT_IMAGE_CAMERA = 33; // 拍照
	private static final short SELECT_IMAGE_CROP = 34; // 裁减后的照片路径
	
	private EditText etSearch;
	private Map<String, String> params;
	private String name;
	/**
	 * Set to true only when a crop result yields an existing file, which switches save from a
	 * direct modify to upload-then-modify; nothing here sets it back to false, so every later save
	 * uploads imageCover again.
	 */
	private boolean isUploading = false;
	/**
	 * On API 19 and above the album goes through SXImagesSelector and PickImageUtils; older
	 * versions use ACTION_GET_CONTENT plus a MediaStore query to find the file path.
	 */
	private boolean isHighVersion = Build.VERSION.SDK_INT >= 19;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    /**
     * Holds the server copy of the group and stays null until GetTalkGroupInformationRequest
     * answers, unlike model, which comes from the intent and feeds the cache keys, quit and
     * history clearing.
     */
    private TalkGroupModel talkGroupModel;
    /**
     * Url returned by the cover upload; it is sent as the cover in the follow-up modify request.
     */
    private String avatar;
    private MyHorizontalScrollView scrollview_view;
    private InputMethodManager imm;
    private TalkGroupHorizontalScrollViewAdapter shsAdapter ;

	@Override
	protected void initApplicationView() {
		setContentView(R.layout.activity_session_create_talk);
		
		super.initApplicationView();
		this.pushActivityToStack(this);
		this.loginMember = BaseDataCacheManager.getSharedInstance().getCachedObject("KEY_LOGIN_USER",MemberModel.class);
		this.rl_groupmember = (RelativeLayout) findViewById(R.id.rl_groupmember);
		this.rl_clear_cache = (RelativeLayout) findViewById(R.id.rl_clear_cache);
		this.rl_code = (RelativeLayout) findViewById(R.id.rl_code);
		this.button_quit = (Button) findViewById(R.id.button_quit);
		this.chatslipbutton = (SlipButton) findViewById(R.id.chatslipbutton);
		this.roadslipbutton = (SlipButton) findViewById(R.id.roadslipbutton);
		this.disturbslipbutton = (SlipButton) findViewById(R.id.disturbslipbutton);
		this.image_headface = (ImageView) findViewById(R.id.image_headface);
		this.iv_delete = (ImageView) findViewById(R.id.iv_delete);
		this.edit_group_name = (EditText) findViewById(R.id.edit_group_name);
		this.etSearch = (EditText) findViewById(R.id.etSearch);
		this.tv_groupid = (TextView) findViewById(R.id.tv_groupid);
		avatar="";
		this.imageLoader = ImageLoader.getInstance();
		// Empty or failed cover urls fall back to the default group cover, and the 90 given to
		// RoundedBitmapDisplayer is the corner radius applied to the loaded bitmap.
		this.options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.talk_group_cover2x)
				.showImageOnFail(R.drawable.talk_group_cover2x)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.displayer(new RoundedBitmapDisplayer(90))
				.build();
		// This extra must be present: setupApplicationSkin, initApplicationData and the switch
		// listeners all read its group id.
		this.model = (TalkGroupModel) getIntent().getSerializableExtra("talkGroupModel");
	}

	@Override
	protected void setupApplicationSkin() {
		
		this.bt_top_right.setVisibility(View.VISIBLE);
		// Each switch is sized from the width reported by the chat switch's getSlipButton(): twice
		// as wide as it is tall, so a width of 40 gives an 80 x 40 box. One LayoutParams instance
		// is shared by all three switches.
		int stand = this.chatslipbutton.getSlipButton().getWidth();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.width = stand * 2;
		lp.height = stand;
		this.chatslipbutton.setLayoutParams(lp);
		this.roadslipbutton.setLayoutParams(lp);
		this.disturbslipbutton.setLayoutParams(lp);
		
		// Cache values are the strings "1" or "0"; mode and notice default to "1" and traffic
		// defaults to "0" when nothing is stored. The notice switch is inverted, so a stored "1"
		// shows do-not-disturb as off.
		if(BaseDataCacheManager.getSharedInstance().getCachedString(String.format("TALK_GROUP_SETTING_MODE_%s", SXStringUtils.toString(model.getGroupid())), "1").equals("1")){
			this.chatslipbutton.setCheckStatus(true);
		}else{
			this.chatslipbutton.setCheckStatus(false);
		}
		
		if(BaseDataCacheManager.getSharedInstance().getCachedString(String.format("TALK_GROUP_SETTING_NOTICE_%s", SXStringUtils.toString(model.getGroupid())), "1").equals("1")){
			this.disturbslipbutton.setCheckStatus(false);
		}else{
			this.disturbslipbutton.setCheckStatus(true);
		}
		
		if(BaseDataCacheManager.getSharedInstance().getCachedString(String.format("TALK_GROUP_SETTING_MAP_TRAFFIC_%s", SXStringUtils.toString(model.getGroupid())), "0").equals("1")){
			this.roadslipbutton.setCheckStatus(true);
		}else{
			this.roadslipbutton.setCheckStatus(false);
		}
	}

	@Override
	protected void initApplicationData() {
		
		this.setTitle("群组信息");
		this.bt_top_right.setText("保存");
		// The group's details arrive asynchronously in requestDidFinished, which is also where
		// params and talkGroupModel are created.
		GetTalkGroupInformationRequest request = new GetTalkGroupInformationRequest();
		Map<String, String> params = new HashMap<String, String>();
		params.put("groupid", SXStringUtils.toString(model.getGroupid()));
		request.setupWithListener(this, params).execute();
		// The logged-in member counts as owner only when their member id equals the group's owner
		// id; anyone else gets a non-clickable cover, a name field that cannot take focus, and no
		// save button.
		if (loginMember.getMemberid() != model.getOwenid()) {
			this.image_headface.setClickable(false);   
			this.edit_group_name.setClickable(false);
			this.edit_group_name.setFocusable(false);
			this.bt_top_right.setVisibility(View.GONE);
		}
	}

	@Override
	protected void initApplicationListenner() {
		
		this.rl_groupmember.setOnClickListener(this);
		this.bt_top_right.setOnClickListener(this);
		this.rl_clear_cache.setOnClickListener(this);
		this.rl_code.setOnClickListener(this);
		this.button_quit.setOnClickListener(this);
		this.image_headface.setOnClickListener(this);
		// These listeners write the same cache keys that setupApplicationSkin reads, so a toggle
		// shows up the next time this screen opens.
		this.chatslipbutton.SetOnChangedListener(new OnChangedListener() {
			
			@Override
			public void OnChanged(boolean CheckState) {
				if (CheckState) {
					BaseDataCacheManager.getSharedInstance().addString(String.format("TALK_GROUP_SETTING_MODE_%s", SXStringUtils.toString(model.getGroupid())), "1");
				} else {
					BaseDataCacheManager.getSharedInstance().addString(String.format("TALK_GROUP_SETTING_MODE_%s", SXStringUtils.toString(model.getGroupid())), "0");
				}
			}
		});
		this.roadslipbutton.SetOnChangedListener(new OnChangedListener() {
			
			@Override
			public void OnChanged(boolean CheckState) {
				if (CheckState) {
					BaseDataCacheManager.getSharedInstance().addString(String.format("TALK_GROUP_SETTING_MAP_TRAFFIC_%s", SXStringUtils.toString(model.getGroupid())), "1");
				} else {
					BaseDataCacheManager.getSharedInstance().addString(String.format("TALK_GROUP_SETTING_MAP_TRAFFIC_%s", SXStringUtils.toString(model.getGroupid())), "0");
				}
			}
		});
		// The mapping is inverted: checking do-not-disturb stores "0" under the notice key, and
		// unchecking it stores "1".
		this.disturbslipbutton.SetOnChangedListener(new OnChangedListener() {
			
			@Override
			public void OnChanged(boolean CheckState) {
				if (CheckState) {
					BaseDataCacheManager.getSharedInstance().addString(String.format("TALK_GROUP_SETTING_NOTICE_%s", SXStringUtils.toString(model.getGroupid())), "0");
				} else {
					BaseDataCacheManager.getSharedInstance().addString(String.format("TALK_GROUP_SETTING_NOTICE_%s", SXStringUtils.toString(model.getGroupid())), "1");
				}
			}
		});
		
		 this.edit_group_name.addTextChangedListener(new TextWatcher() {

	             @Override
	             public void onTextChanged(CharSequence s, int start, int before,
	                         int count) {
	                 // The clear icon shows only while the name field is focusable and holds
	                 // non-blank text. Non-owners lose focusability in initApplicationData, so the
	                 // icon stays hidden even after the response fills in the name.
	                 if(edit_group_name.isFocusable()){
	                 String str = edit_group_name.getText().toString().trim();
	                   if(!TextUtils.isEmpty(str)){
	                       iv_delete.setVisibility(View.VISIBLE);
	                   }else{
	                       iv_delete.setVisibility(View.GONE);
	                   }
	                 }else{
	                   iv_delete.setVisibility(View.GONE);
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
		 this.iv_delete.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		// Save relies on params and talkGroupModel, which are set only when the group info
		// response arrives, so until then it does nothing. The name goes in first, so both
		// branches carry it.
		case R.id.bt_top_nav_right:
			if (talkGroupModel == null) {
				break;
			}
			String groupName = edit_group_name.getText().toString().trim();
			this.params.put("name", groupName);
			// With no new cover picked, the modify request goes out right away with the server's
			// cover. Otherwise the cropped file is uploaded first, and requestDidFinished sends
			// the modify request with the returned url.
			if (!this.isUploading) {
				SXSoftKeyBoardManager.getSharedInstance().hideInputMethodManager(this);
				this.params.put("groupid", SXStringUtils.toString(talkGroupModel.getGroupid()));
				this.params.put("cover", talkGroupModel.getCover());
				ModifyGroupRequest modifyGroupRequest = new ModifyGroupRequest();
				modifyGroupRequest.setupWithListener(this, params).execute();
			} else {
				UploadHeadFaceRequest uploadHeadFaceRequest = new UploadHeadFaceRequest();
				// The local cropped path is posted under the "headface" field. The name already in
				// params waits there until the upload's response arrives.
				uploadHeadFaceRequest.requestPostFile.put("headface", imageCover);
				uploadHeadFaceRequest.setupWithListener(this).execute();
			}
			break;
		case R.id.iv_delete:  //清除图标
			edit_group_name.setText("");
			break;
		case R.id.rl_clear_cache:  //删除消息
			showDialog();
			break;
		case R.id.image_headface:  //头像
			showList();
			break;
		case R.id.rl_groupmember:  //群成员
			// The incoming intent is retargeted and reused, so the next screen receives the same
			// extras, including talkGroupModel; the code screen below does the same.
			getIntent().setClass(mContext, GetGroupMembersActivity.class);
			startActivity(getIntent());
			break;
		case R.id.rl_code:  //群二维码
			getIntent().setClass(mContext, GetGroupCodeActivity.class);
			startActivity(getIntent());
			break;
		case R.id.button_quit:  //退出群聊
			// A local map shadows the params field here, so quitting never touches the pending
			// save fields. It uses the intent model's group id.
			Map<String, String> params = new HashMap<String, String>();
			QuitGroupRequest quitGroupRequest = new QuitGroupRequest();
			params.put("groupid", SXStringUtils.toString(model.getGroupid()));
			quitGroupRequest.setupWithListener(this, params).execute();
			break;
		default:
			break;
		}
		
	}

	private void showList() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("修改头像");

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {

				// Index 0 is the camera and index 1 is the album, matching the order of the item
				// array passed to setItems below.
				switch (i) {
				case 0:
					SXImagesSelector.selectFromCamera(mActivity, imageUri, SELECT_IMAGE_CAMERA);
					break;
				case 1:
					if (isHighVersion) {
						SXImagesSelector.selectHighVersionFromAlbum(mActivity, imageUri, SELECT_IMAGE_ALBUM);
					} else {
						Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
						getAlbum.setType("image/*");
						startActivityForResult(getAlbum, SELECT_IMAGE_ALBUM);
					}
					break;
				}
			}
		};
		builder.setItems(new String[] { "拍照", "相册" }, listener);
		Dialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case SELECT_IMAGE_ALBUM:
				// Both branches aim to leave a file path in imageUrl, which is what the crop
				// screen expects in its "url" extra.
				if (isHighVersion) {
					imageUrl = PickImageUtils.getPath(mContext, data.getData());
				} else {
					ContentResolver resolver = getContentResolver();
					try {
						// 照片的原始资源地址
						Uri originalUri = data.getData();
						// 使用ContentProvider通过URI获取原始图片
						MediaStore.Images.Media.getBitmap(resolver, originalUri);
						// 获取图片的路径
						String[] proj = { MediaStore.Images.Media.DATA };
						// Activity为我们提供了managedQuery的方法查找uri资源
						Cursor cursor = managedQuery(originalUri, proj, null, null, null);
						int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						// 将光标移至开头 ，这个很重要，不小心很容易引起越界
						cursor.moveToFirst();
						// 最后根据索引值获取图片路径
						imageUrl = cursor.getString(column_index);
					} catch (IOException e) {
						NameToast.show(this, "图片或视频选择失败");
					}
				}
				Intent intent = new Intent(mContext, CropClipActivity.class);
				intent.putExtra("url", imageUrl);
				startActivityForResult(intent, SELECT_IMAGE_CROP);
				break;
			case SELECT_IMAGE_CAMERA:
				Intent cameraIntent = new Intent(mContext, CropClipActivity.class);
				// The camera wrote its photo to imageUri, so that file's path is handed to the
				// crop screen, whose result comes back under SELECT_IMAGE_CROP.
				cameraIntent.putExtra("url", imageUri.getPath());
				startActivityForResult(cameraIntent, SELECT_IMAGE_CROP);
				break;
			case SELECT_IMAGE_CROP:
				// The crop screen returns the cropped file's path in the "path" extra. Only if
				// that file exists is it shown as a round bitmap and marked for upload on the next
				// save.
				imageCover = data.getStringExtra("path");
				if(FileUtil.isExists(imageCover)){
					this.image_headface.setImageBitmap(ImageHelper.toRoundBitmap(ImageTools.getLoacalBitmap(imageCover)));
					isUploading = true;
				}else{
					NameToast.show(mContext, "加载失败...");
				}
				break;
			}
		}
	}
	
	@Override
	protected void handlerHandleMessage(Message msg) {
		super.handlerHandleMessage(msg);
		switch (msg.what) {
		
		}
	}

	@Override
	public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
		
		super.requestDidFinished(request, requestResult);
		
		// A failed response of any request type only shows the server error message; no fields
		// change.
		if(requestResult.isResponseSuccess() == false){
			requestResult.showErrorMessage(mContext);
		}else{
			if (request instanceof UploadHeadFaceRequest) {
				// The upload response is a JSON object whose "url" becomes the cover. params
				// already holds the name put there by onClick, so the modify request carries the
				// name, id and new url together.
				JsonObject jsonObject = (JsonObject) requestResult.responseData;
				avatar = jsonObject.get("url").getAsString();
				this.params.put("groupid", SXStringUtils.toString(talkGroupModel.getGroupid()));
				this.params.put("cover", avatar);
				ModifyGroupRequest modifyGroupRequest = new ModifyGroupRequest();
				modifyGroupRequest.setupWithListener(this, params).execute();
			}else if (request instanceof ModifyGroupRequest) {
				NameToast.show(mContext, "修改群组信息成功");
                // Broadcasts the group reload action to any receiver registered for it.
                this.sendBroadcast(new Intent("NOTIFICATION_TALKGROUP_RELOAD"));
            }else if (request instanceof QuitGroupRequest) {
				NameToast.show(mContext, "退出群组成功");
                this.sendBroadcast(new Intent("NOTIFICATION_TALKGROUP_RELOAD"));
				// Returns to MainFragmentActivity through the activity stack this screen joined in
				// initApplicationView.
				this.popToTheActivity(MainFragmentActivity.class);
            }else if (request instanceof GetTalkGroupInformationRequest) {
				// From here on, save uses this server copy rather than the intent model.
				this.talkGroupModel = (TalkGroupModel)requestResult.responseData;
				// talkGroupModel is stored before this, so a save can only see a filled model once
				// the name and cover fields have their server values.
				this.tv_groupid.setText("群ID:   " + talkGroupModel.getGroupid());
                this.name = talkGroupModel.getName();
 	            this.edit_group_name.setText(name);
                this.imageLoader.displayImage(talkGroupModel.getCover(), this.image_headface, this.options);
                this.params = new HashMap<String, String>();
                // Places the caret at the end of the loaded name; for example, a 6-character name
                // gets selection 6. Any caret at or before the end passes the check.
                int index = this.edit_group_name.getSelectionStart();
                if(index <= name.length()){
                	 this.edit_group_name.setSelection(name.length());
                }
            }
		}
	}
/**
 * Asks before deleting this group's locally stored messages. setCancelable(false) means the back
 * key cannot dismiss the dialog; only the two buttons close it.
 */
private void showDialog() {
	    AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("清除历史消息")
		 .setCancelable(false)
		 .setPositiveButton("确定", new DialogInterface.OnClickListener() {  
		         public void onClick(DialogInterface dialog, int id) {
		        	 // The toast and the message reload broadcast happen only when the delete
		        	 // reports success; a false result shows nothing.
		        	 if(DataBaseCenter.getSharedInstance().talkGroupMessageMgr.deleteTalkGroupTalkGroupMessage(model.getGroupid(), true)){
                        dialog.dismiss();
 	                    NameToast.show(mContext, "清除历史成功");
 	                    sendBroadcast(new Intent("NOTIFICATION_RELOAD_TALK_MESSAGE"));
		        	 }
		         }
		     })
		     .setNegativeButton("取消", new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int id) {
		        	 dialog.dismiss();
		         }
		     });
		AlertDialog alert = builder.create();
	    alert.show();
	}
}
