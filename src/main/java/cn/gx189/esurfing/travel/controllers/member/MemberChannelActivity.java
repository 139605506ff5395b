/*
 * Shows a pull-to-refresh list of the channels of one member, whose id comes from the "memberid"
 * extra of the launching intent, and lets the user filter it with a search box. Loading and
 * searching each start a request that reports back to requestDidFinished. That method clears
 * mBeans, refills it and notifies the adapter that initApplicationData built over the same list.
 * The search box decides which request runs: non-blank text starts a keyword search, while the
 * delete icon clears the box and reloads the member's channels. initApplicationData and
 * initApplicationListenner both use views that initApplicationView looks up.
 */
package cn.gx189.esurfing.travel.controllers.member;

import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.SXStringUtils;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.adapters.member.MemberChannelAdapter;
import cn.gx189.esurfing.travel.controllers.channel.CreateChannelActivity;
import cn.gx189.esurfing.travel.controllers.channel.enter.ChannelActivity;
import cn.gx189.esurfing.travel.model.ChannelModel;
import cn.gx189.esurfing.travel.requests.channel.GetChannelsRequest;
import cn.gx189.esurfing.travel.requests.channel.SearchChannelRequest;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemberChannelActivity extends SXBaseActivity {
    private PullToRefreshListView pullToRefreshListView;
    private ListView mListView;
    /**
     * Handed to the adapter when it is built and never reassigned afterwards; every response
     * clears it and refills it in place, then calls notifyDataSetChanged.
     */
    private ArrayList<ChannelModel> mBeans;
    private MemberChannelAdapter adapter;
    private ImageView image_delete;
    private TextView tv_prompt;
    private EditText edit_search;

    @Override
    protected void initApplicationView() {
        setContentView(R.layout.fragment_channel_collector);
        super.initApplicationView();
        pushActivityToStack(this);
        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.mlistView);
        image_delete = (ImageView) findViewById(R.id.image_delete);
        tv_prompt = (TextView) findViewById(R.id.tv_prompt);
        edit_search = (EditText) findViewById(R.id.edit_search);
        // The pull-to-refresh widget wraps a plain ListView, and the adapter and item-click
        // listener are attached to that inner list.
        mListView = pullToRefreshListView.getRefreshableView();

    }

    @Override
    protected void setupApplicationSkin() {
        // Top-right button that onClick routes, by id, to CreateChannelActivity.
        ibt_top_right.setVisibility(View.VISIBLE);
        ibt_top_right.setImageResource(R.drawable.talk_channel2x);
    }

    @Override
    protected void initApplicationData() {
        setTitle("频道");

        this.mBeans = new ArrayList<ChannelModel>();
        this.adapter = new MemberChannelAdapter(mContext, mBeans);
        mListView.setAdapter(this.adapter);

        // First fill of the list, so the screen opens with the member's channels before any search
        // text is typed.
        this.toLoadMemberChannels();
    }

    @Override
    protected void initApplicationListenner() {
        image_delete.setOnClickListener(this);
        ibt_top_right.setOnClickListener(this);

        this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(mContext, ChannelActivity.class);
                // The item is read through the parent rather than by indexing mBeans, so any
                // header rows in the list do not shift the position.
                ChannelModel channelModel = (ChannelModel) parent.getItemAtPosition(position);
                // ChannelActivity receives the id as a string under "channelid" and the display
                // name under "name".
                intent.putExtra("channelid", SXStringUtils.toString(channelModel.getChannelid()));
                intent.putExtra("name", channelModel.getName());
                mContext.startActivity(intent);
            }
        });

        this.pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull repeats whichever query matches the box: a search while it holds text,
                // otherwise the member's channel list.
                if (!edit_search.getText().toString().isEmpty()) {
                    toSearchChannel();
                } else {
                    toLoadMemberChannels();
                }
            }
        });

        this.edit_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change that leaves non-blank text starts a new search. Clearing the box
                // only hides the delete icon and the prompt; the list is reloaded by the delete
                // icon or a pull.
                if (!TextUtils.isEmpty(edit_search.getText().toString().trim())) {
                    image_delete.setVisibility(View.VISIBLE);
                    toSearchChannel();
                } else {
                    image_delete.setVisibility(View.GONE);
                    tv_prompt.setVisibility(View.GONE);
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
    public void requestDidStarted(SXBaseDataRequest request) {

    }

    @SuppressWarnings("unchecked")
    @Override
    public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
        super.requestDidFinished(request, requestResult);
        // A 404 counts as "no results": the prompt is shown and the list emptied. Other failures
        // show the error and keep the current rows. Each branch ends the refresh animation.
        if (!requestResult.isResponseSuccess()) {
            if (requestResult.responseResult == 404) {
                tv_prompt.setVisibility(View.VISIBLE);
                mBeans.clear();
                adapter.notifyDataSetChanged();
                pullToRefreshListView.onRefreshComplete();
            } else {
                requestResult.showErrorMessage(mContext);
                pullToRefreshListView.onRefreshComplete();
            }
        } else {
            // Both request types replace the whole list rather than append, so a search result
            // fully replaces the member's channels and the reverse.
            this.mBeans.clear();
            if (request instanceof GetChannelsRequest) {
                List<ChannelModel> listData = (List<ChannelModel>) requestResult.responseData;
                mBeans.addAll(listData);
                adapter.notifyDataSetChanged();
            } else if (request instanceof SearchChannelRequest) {
                List<ChannelModel> listData = (List<ChannelModel>) requestResult.responseData;
                mBeans.addAll(listData);
                adapter.notifyDataSetChanged();
            }
            pullToRefreshListView.onRefreshComplete();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibt_top_nav_right:
                Intent intent = new Intent(mContext, CreateChannelActivity.class);
                startActivity(intent);
                break;
            case R.id.image_delete:
                // Setting empty text fires onTextChanged, which hides the delete icon and the
                // prompt before the reload starts.
                edit_search.setText("");
                toLoadMemberChannels();
                break;
        }
    }

    public void toLoadMemberChannels() {
        Map<String, String> params = new HashMap();
        // The activity has to be started with extras that carry "memberid", because getExtras is
        // dereferenced directly.
        params.put("memberid", getIntent().getExtras().getString("memberid"));
        GetChannelsRequest request = new GetChannelsRequest();
        request.setupWithListener(this, params).execute();
    }

    private void toSearchChannel() {
        // The trimmed keyword is the only parameter sent, so search results are not limited to
        // this member.
        String key = edit_search.getText().toString().trim();
        SearchChannelRequest searchChannelRequest = new SearchChannelRequest();
        Map<String, String> params = new HashMap();
        params.put("key", key);
        searchChannelRequest.setupWithListener(this, params).execute();
    }
}
