/*
 * Live search over specials. Each edit that leaves edit_search non-empty sends a
 * SearchSpecialRequest with the text as "key". The response replaces the contents of mBeans, which
 * SpecialSearchAdapter displays. A 404 result is treated as no matches: the prompt is shown and
 * the list emptied, while other failures show the error message. Clearing the text hides the
 * delete icon and the prompt but keeps the last results. Cancel hides the keyboard and finishes
 * the activity.
 */
package cn.gx189.esurfing.travel.controllers.channel;

import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.SXSoftKeyBoardManager;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.adapters.channel.SpecialSearchAdapter;
import cn.gx189.esurfing.travel.model.SpecialModel;
import cn.gx189.esurfing.travel.requests.channel.SearchSpecialRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpecialSearchActivity extends SXBaseActivity {

    private final int TO_SEARCH_GROUP = 0x11;

    private EditText edit_search;
    private Button button_cancel;
    private ListView listView;
    private SpecialSearchAdapter adapter;
    private TextView tv_prompt;

    private Map<String, String> param;
    /**
     * Bound to the adapter once in initApplicationData and afterwards changed only in place.
     */
    private List<SpecialModel> mBeans;
    private ImageView image_delete;

    @Override
    protected void initApplicationView() {
        setContentView(R.layout.activity_channel_search);
        pushActivityToStack(this);

        edit_search = (EditText) findViewById(R.id.edit_search);
        image_delete = (ImageView) findViewById(R.id.image_delete);
        button_cancel = (Button) findViewById(R.id.button_cancel);
        listView = (ListView) findViewById(R.id.listView);
        tv_prompt = (TextView) findViewById(R.id.tv_prompt);
    }

    @Override
    protected void setupApplicationSkin() {
    }

    @Override
    protected void initApplicationData() {
        mBeans = new ArrayList<SpecialModel>();
        adapter = new SpecialSearchAdapter(mContext, mBeans);
        param = new HashMap<String, String>();
        listView.setAdapter(adapter);
    }

    @Override
    protected void initApplicationListenner() {
        button_cancel.setOnClickListener(this);
        image_delete.setOnClickListener(this);

        edit_search.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            // Runs on every edit, so typing "abc" sends separate searches for "a", "ab" and "abc",
            // one after another.
            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s.toString())) {
                    image_delete.setVisibility(View.VISIBLE);
                    toSearchSpecial(s.toString());
                } else {
                    // An empty box sends no request and leaves the last results in the list.
                    image_delete.setVisibility(View.GONE);
                    tv_prompt.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void handlerHandleMessage(Message msg) {
    }

    /**
     * Overridden with an empty body, so the base class's handling of a request start does not run
     * on this screen.
     */
    @Override
    public void requestDidStarted(SXBaseDataRequest request) {
    }

    @Override
    public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
        super.requestDidFinished(request, requestResult);
        if (!requestResult.isResponseSuccess()) {
            // A 404 counts as an empty result, not an error: the prompt appears and old rows are
            // removed.
            if (requestResult.responseResult == 404) {
                tv_prompt.setVisibility(View.VISIBLE);
                mBeans.clear();
                adapter.notifyDataSetChanged();
            } else
                requestResult.showErrorMessage(mContext);

            return;
        }

        if (request instanceof SearchSpecialRequest) {
            tv_prompt.setVisibility(View.GONE);
            // If responseData is null, addAll throws after clear has run. The catch then leaves
            // the list empty without notifying the adapter.
            try {
                List<SpecialModel> returnBeans = (List<SpecialModel>) requestResult.responseData;
                mBeans.clear();
                mBeans.addAll(returnBeans);
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_delete:
                // Setting empty text fires afterTextChanged, which hides the delete icon and the
                // prompt.
                edit_search.setText("");
                break;
            case R.id.button_cancel:
                // The keyboard is hidden before finish so it does not stay on screen after this
                // activity closes.
                SXSoftKeyBoardManager.getSharedInstance().hideInputMethodManager(this);
                this.finish();
                break;
        }
    }

    /**
     * Builds a new parameter map for each call instead of using the param field, so one search's
     * key does not carry over to the next.
     */
    private void toSearchSpecial(String key) {
        SearchSpecialRequest request = new SearchSpecialRequest();
        Map<String, String> param = new HashMap<String, String>();
        param.put("key", key);
        request.setupWithListener(this, param).execute();
    }

}
