/*
 * Shows the group-call screen: an expandable list backed by TalkGroupGroupMembersChatAdapter,
 * built over a new, empty name list with a shared image loader and fading avatar options. Once the
 * adapter is set, every group it reports is expanded, so its children show without a tap. The
 * close button is routed to onClick, and request results only surface an error message on failure.
 */
package cn.gx189.esurfing.travel.controllers.talk;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.adapters.talk.TalkGroupGroupMembersChatAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class GroupMembersChatingActivity extends SXBaseActivity implements View.OnClickListener{
	
	private ExpandableListView eListView;
	private ImageLoader imageLoader;
	private List<String> names;
	private Button button_close;
	private TalkGroupGroupMembersChatAdapter adapter;
	private Intent intent;
	private DisplayImageOptions options;
	@Override
	protected void initApplicationView() {
		setContentView(R.layout.activity_session_group_members_chating);
		
		super.initApplicationView();
		this.pushActivityToStack(this);
		this.intent = getIntent();
		this.button_close = (Button) findViewById(R.id.button_close);
		this.eListView = (ExpandableListView) findViewById(R.id.elist);
	}

	@Override
	protected void setupApplicationSkin() {
	}

	@Override
	protected void initApplicationData() {
		this.setTitle("发起群呼");
		this.imageLoader = ImageLoader.getInstance();
		// Missing or failed avatars show the default headface, images are cached on disc, and each
		// one fades in over 500 ms.
		this.options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.headface_default2x)
				.showImageOnFail(R.drawable.headface_default2x)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.displayer(new FadeInBitmapDisplayer(500))
				.build();
		this.names = new ArrayList<String>();
		this.adapter = new TalkGroupGroupMembersChatAdapter(this,names, imageLoader, options);
		this.eListView.setAdapter(adapter);
        // The group count is read once, right after setAdapter, so this loop does not expand
        // groups that the adapter reports later.
        final int length = adapter.getGroupCount();
        for(int i = 0; i < length; ++i){
          // 展开主条目
        	eListView.expandGroup(i);
        }
	}

	@Override
	protected void initApplicationListenner() {
		this.button_close.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		default:
			break;
		}
	}

	@Override
	protected void handlerHandleMessage(Message msg) {}

	@Override
	public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
		
		super.requestDidFinished(request, requestResult);
		
		if(requestResult.isResponseSuccess() == false){
			requestResult.showErrorMessage(mContext);
		}
	}
}
