/*
 * Settings screen for the logged-in member: it loads the cached member record, shows its notify
 * flag on a slip switch, and sends a change request whenever the switch flips. Replies to its
 * requests come back to requestDidFinished. A successful ModifyUserInfoRequest writes the new
 * notify value into the cached member and the Application, and a successful LogoutRequest closes
 * the screen and logs the app out. Row taps open the about or code screens, or a confirmation
 * dialog that deletes cached image files and asks the media scanner to rescan. loginMember, loaded
 * in initApplicationView, is shared by the skin setup and the reply handler.
 */
package cn.gx189.esurfing.travel.controllers.member;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.com.altalix.android.SXBaseApplication;
import cn.com.altalix.android.cache.BaseDataCacheManager;
import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.FileUtil;
import cn.com.altalix.android.utils.SXStringUtils;
import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.requests.account.LogoutRequest;
import cn.gx189.esurfing.travel.requests.member.ModifyUserInfoRequest;
import cn.gx189.esurfing.travel.view.slipbutton.OnChangedListener;
import cn.gx189.esurfing.travel.view.slipbutton.SlipButton;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MemberSettingActivity extends SXBaseActivity implements OnChangedListener{
	private Button bt_logout;
	/**
	 * Cached copy of the member stored under KEY_LOGIN_USER; after a successful notify change it
	 * is updated in place and stored back under the same key.
	 */
	private MemberModel loginMember;
	private RelativeLayout rl_about_our,rl_clear_cache,rl_rcode;
	private SlipButton slipbutton;
	
    @Override
	protected void initApplicationView() {
		setContentView(R.layout.activity_member_setting);
		super.initApplicationView();
		pushActivityToStack(this);
		bt_logout=(Button)findViewById(R.id.bt_logout);
		slipbutton=(SlipButton)findViewById(R.id.slipbutton);
		rl_about_our = (RelativeLayout) findViewById(R.id.rl_about_our);
		rl_clear_cache = (RelativeLayout) findViewById(R.id.rl_clear_cache);
		rl_rcode = (RelativeLayout) findViewById(R.id.rl_rcode);
		// Read from the local cache, not the server; setupApplicationSkin and requestDidFinished
		// call methods on this object directly, so a cached member must exist under this key.
		loginMember = BaseDataCacheManager.getSharedInstance().getCachedObject("KEY_LOGIN_USER", MemberModel.class);
	}

	@Override
	protected void setupApplicationSkin() {
		// The switch is sized from the width of its inner slider, twice as wide and 4 pixels
		// taller: a 40-pixel slider gives an 80 by 44 layout.
		int slipWidth = slipbutton.getSlipButton().getWidth();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.width = slipWidth * 2;
		params.height = slipWidth + (int)4;
		slipbutton.setLayoutParams(params);
		// Only a notify value of exactly 1 shows the switch as on; 0 or any other value shows it
		// as off.
		if (loginMember.getNotify() == 1){
			slipbutton.setCheckStatus(true);
		}else{
			slipbutton.setCheckStatus(false);
		}
	}

	@Override
    protected void initApplicationData() {
        setTitle("设置");
    }

	@Override
	public void OnChanged(boolean CheckState) {
		// One request type is used either way, and only the notify parameter differs: "1" when
		// switched on and "0" when switched off. The cached member is not touched here; it changes
		// only in requestDidFinished after the server reports success.
		ModifyUserInfoRequest okRequest = new ModifyUserInfoRequest();
		if(CheckState ==true){
			Map<String, String> okParams = new HashMap<String, String>();
	    	okParams.put("notify", "1");
			okRequest.setupWithListener(this,okParams).execute();
		}else{
			Map<String, String> celParams = new HashMap<String, String>();
	    	celParams.put("notify", "0");
			okRequest.setupWithListener(this,celParams).execute();
		}
	}

	@Override
	protected void initApplicationListenner() {
		bt_logout.setOnClickListener(this);
		rl_about_our.setOnClickListener(this);
		rl_clear_cache.setOnClickListener(this);
		rl_rcode.setOnClickListener(this);
		slipbutton.SetOnChangedListener(this);
	}
	
    @Override
	protected void handlerHandleMessage(Message msg) {
		super.handlerHandleMessage(msg);
	}
    
    @Override
    public void requestDidFinished(SXBaseDataRequest request,SXRequestResult requestResult){
    	super.requestDidFinished(request, requestResult);
    	// On failure the error is shown and the cached member keeps its old notify value; the
    	// switch is not reset here.
    	if (!requestResult.isResponseSuccess()){
    		requestResult.showErrorMessage(this.mContext);
    	} else {
    		Application application = (Application)SXBaseApplication.getSharedInstance();
    		if (request instanceof LogoutRequest){
    			// Logout closes this screen first and then hands over to the Application's
    			// logoutApp.
    			finish();
    			application.logoutApp();
    		}else if (request instanceof ModifyUserInfoRequest){
    			 // The new value is read back from the request's own parameters, so the stored
    			 // flag is the one that was sent: "1" becomes 1 and "0" becomes 0.
    			 loginMember.setNotify(SXStringUtils.toInt(request.requestParameters.get("notify")));
    			 // 重新缓存用户
     			 BaseDataCacheManager.getSharedInstance().addObject("KEY_LOGIN_USER", loginMember);
    			// The Application's loginMember is pointed at this same object, so code reading it
    			// from there sees the new notify value.
    			application.loginMember = loginMember;
    		}
    	}
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_about_our:
			startActivity( new Intent(mContext, MemberAboutTravelActivity.class));
			break;
		case R.id.rl_rcode:
			startActivity( new Intent(mContext, MemberTravelCodeActivity.class));
			break;
		case R.id.rl_clear_cache:
			// Cache files are deleted only after the user confirms in the dialog.
			showDialog();
			break;
		case R.id.bt_logout:
			LogoutRequest logoutRequest = new LogoutRequest();
	        // No local state changes here; the logout takes effect in requestDidFinished once the
	        // server reports success.
	        logoutRequest.setupWithListener(this).execute();
			break;
		default:
			break;
		}
		
	} 
	/**
	 * Builds a dialog that cannot be cancelled, so it closes only through one of its two buttons.
	 * The positive button deletes the cache files and the negative button just dismisses the
	 * dialog.
	 */
	private void showDialog() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("清除缓存").setCancelable(false)
	            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		                // Deletes two directories and two single image files on external storage.
		                // It then asks the media scanner to rescan those paths and the DCIM
		                // apps_images folder, so the media store can drop entries for files that
		                // no longer exist.
		                FileUtil.deleteDirectory("/sdcard/apps_images/");
		                FileUtil.deleteDirectory("/sdcard/ShareSDK/");
		                FileUtil.delete(Uri.parse("file:///sdcard/baidu.jpg").getPath());
		                FileUtil.delete(Uri.parse("file:///sdcard/temp.jpg").getPath());
		                // Uri.parse on a bare path with no scheme gives that same path back from
		                // getPath.
		                MediaScannerConnection.scanFile(mContext, new String[]{Uri.parse("/sdcard/apps_images/").getPath()}, null, null);
		                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);  
		                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/apps_images";  
		                Uri uri = Uri.fromFile(new File(path));  
		                intent.setData(uri);  
		                mContext.sendBroadcast(intent);// 发送广播  
		                // Besides the specific paths, the whole external storage root is also
		                // submitted for scanning.
		                MediaScannerConnection.scanFile(mContext, new String[]{Environment.getExternalStorageDirectory().getPath()}, null, null);
		                MediaScannerConnection.scanFile(mContext, new String[]{Uri.parse("file:///sdcard/baidu.jpg").getPath()}, null, null);
		                MediaScannerConnection.scanFile(mContext, new String[]{Uri.parse("file:///sdcard/temp.jpg").getPath()}, null, null);
		            }
	            })
	            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		            }
	            });
	    AlertDialog dialog = builder.create();
	    dialog.show();
	}
}
