/*
 * Collects a channel name and description and sends a CreateChannelRequest. On success it opens
 * the confirmation screen. onClick checks that both trimmed fields are non-empty before building
 * the request. requestDidFinished reads the returned ChannelModel, unwinds the activity stack to
 * MainFragmentActivity and starts CreateChannelConfirmActivity with the channel id and name as
 * extras. A text watcher on the description warns with a dialog when the trimmed text reaches 50
 * characters.
 */
package cn.gx189.esurfing.travel.controllers.channel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.NameToast;
import cn.com.altalix.android.utils.SXStringUtils;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.controllers.MainFragmentActivity;
import cn.gx189.esurfing.travel.model.ChannelModel;
import cn.gx189.esurfing.travel.requests.channel.CreateChannelRequest;

import java.util.HashMap;
import java.util.Map;

public class CreateChannelActivity extends SXBaseActivity {

    private EditText edit_channel_name, edit_channel_desc;
    private Button button_enter;

    @Override
    protected void initApplicationView() {
        // The layout is set first so that the findViewById calls below resolve against it.
        setContentView(R.layout.activity_main_create_publish_or_exclusive_channel);
        super.initApplicationView();
        // Registers this activity in the stack that popToTheActivity later unwinds.
        pushActivityToStack(this);

        button_enter = (Button) findViewById(R.id.button_enter);
        edit_channel_name = (EditText) findViewById(R.id.edit_channel_name);
        edit_channel_desc = (EditText) findViewById(R.id.edit_channel_desc);
    }

    @Override
    protected void setupApplicationSkin() {

    }

    @Override
    protected void initApplicationData() {
        setTitle("创建频道");
    }

    @Override
    protected void initApplicationListenner() {
        button_enter.setOnClickListener(this);

        edit_channel_desc.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field itself and trims it, so leading and trailing spaces do not count
                // toward the limit.
                String content = edit_channel_desc.getText().toString().trim();
                // Only a trimmed length of exactly 50 opens the dialog. Typing from 49 to 50 shows
                // it, and replacing a character at 50 shows it again. A paste that jumps from 40
                // to 60 skips it, and nothing here stops further input.
                if (content.length() == 50) {


                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    // Not cancelable, so the dialog closes only through its positive button.
                    builder.setTitle("请输入50字以内简介").setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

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

    }

    @Override
    public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
        super.requestDidFinished(request, requestResult);
        // On failure the error is shown and nothing else happens, so the form stays filled in for
        // another try.
        if (!requestResult.isResponseSuccess()) {
            requestResult.showErrorMessage(mContext);
            return;
        }
        if (request instanceof CreateChannelRequest) {
            ChannelModel channelModel = (ChannelModel) requestResult.responseData;
            // The stack is unwound before the confirmation screen starts. That screen reads back
            // the "channelid" and "name" extras under the same keys.
            popToTheActivity(MainFragmentActivity.class);
            Intent intent = new Intent(this, CreateChannelConfirmActivity.class);
            // The id is sent as a string; CreateChannelConfirmActivity turns it back into an int
            // with SXStringUtils.toInt.
            intent.putExtra("channelid", SXStringUtils.toString(channelModel.getChannelid()));
            intent.putExtra("name", channelModel.getName());
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_enter:
                String name = edit_channel_name.getText().toString().trim();
                String introduce = edit_channel_desc.getText().toString().trim();
                // The name is checked first, so if both fields are empty only the name message
                // appears.
                if (TextUtils.isEmpty(name)) {
                    NameToast.show(mContext, "频道名字不能为空");
                } else if (TextUtils.isEmpty(introduce)) {
                    NameToast.show(mContext, "频道简介不能为空");
                } else {
                    CreateChannelRequest request = new CreateChannelRequest();
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("name", name);
                    params.put("introduce", introduce);
                    // Every channel created here is sent with type "0" and an empty cover.
                    params.put("type", "0");
                    params.put("cover", "");
                    request.setupWithListener(this, params).execute();
                }
                break;
        }
    }
}
