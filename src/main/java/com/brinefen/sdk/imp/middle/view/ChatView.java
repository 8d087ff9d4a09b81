/*
 * Builds the customer-service chat screen in its constructor. Messages for the current uuid are
 * read through SQLFunction, turned into display lines by lineOf, and shown in a simple
 * ArrayAdapter list. A closed conversation disables the input and send button and shows the closed
 * notice and the new-question button, which relaunches VerticalContainerActivity with this
 * screen's bundle and finishes this one. Send posts the trimmed text through WebAPI.sendMessage
 * under the current content id. On success, the server's id and createTime complete a Message that
 * is inserted into the database and appended to the list.
 */
package com.brinefen.sdk.imp.middle.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brinefen.sdk.activity.ContainerActivity;
import com.brinefen.sdk.activity.VerticalContainerActivity;
import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.common.Constants;
import com.brinefen.sdk.imp.middle.common.SQLFunction;
import com.brinefen.sdk.imp.middle.common.WebAPI;
import com.brinefen.sdk.imp.middle.data.Message;
import com.brinefen.sdk.imp.middle.dialog.LoadingDialog;
import com.brinefen.sdk.interfaces.IContainerView;
import com.brinefen.sdk.utils.ToastUtils;
import com.brinefen.sdk.web.RPC;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 客服会话页面: everything stored for this user (uuid), oldest first, and a reply box for the
 * current conversation. The conversation is closed when CONTENT_CLOSED is 1 or the last stored
 * message is the end marker (later syncs after a close pass 0); then it takes no reply and offers
 * a new question (FUNCTION_CODE 19).
 */
public class ChatView implements IContainerView {

    public ChatView(final ContainerActivity activity, final Bundle bundle) {
        activity.setContentView(activity.getResources().getIdentifier("yofi_chat", "layout", activity.getPackageName()));

        ArrayList<Message> messages = SQLFunction.query(activity, YoFiSdkImp.instance().getUuid());
        ArrayList<String> lines = new ArrayList<String>();
        for (Message message : messages) {
            lines.add(lineOf(activity, message));
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, lines);
        ListView listView = (ListView) activity.findViewById(activity.getResources().getIdentifier("lv_messages", "id", activity.getPackageName()));
        listView.setAdapter(adapter);
        // count - 1 is the index of the newest row, so the list opens at its bottom.
        listView.setSelection(adapter.getCount() - 1);

        // Bundle.getInt returns 0 for a missing key, so without CONTENT_CLOSED only a trailing end
        // marker closes the chat. The size check keeps an empty history from reaching get(-1).
        boolean closed = bundle.getInt("CONTENT_CLOSED") == 1
                || (messages.size() > 0 && messages.get(messages.size() - 1).getMsgType() == Constants.MESSAGE_CONTENT_TYPE.END.getValue());

        final EditText messageEditText = (EditText) activity.findViewById(activity.getResources().getIdentifier("edit_message", "id", activity.getPackageName()));
        Button sendButton = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_send", "id", activity.getPackageName()));
        TextView closedTextView = (TextView) activity.findViewById(activity.getResources().getIdentifier("txt_closed", "id", activity.getPackageName()));
        Button newQuestionButton = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_new_question", "id", activity.getPackageName()));

        // Only the closed case changes the widgets; an open chat keeps the layout's own settings.
        if (closed) {
            messageEditText.setEnabled(false);
            sendButton.setEnabled(false);
            closedTextView.setVisibility(View.VISIBLE);
            newQuestionButton.setVisibility(View.VISIBLE);
        }

        newQuestionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Works on a copy, so the bundle this view holds is untouched. The next screen
                // gets everything this one was given, minus CONTENT_CLOSED and with FUNCTION_CODE
                // set to 19.
                Bundle formBundle = new Bundle(bundle);
                formBundle.remove("CONTENT_CLOSED");
                formBundle.putInt("FUNCTION_CODE", 19);
                intent.putExtras(formBundle);
                intent.setClass(activity, VerticalContainerActivity.class);
                activity.startActivity(intent);
                // Passing 0, 0 turns off the transition animation between the two screens.
                activity.overridePendingTransition(0, 0);
                // Finishing keeps the closed chat from staying in the back stack under the new
                // screen.
                activity.finish();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String text = messageEditText.getText().toString().trim();
                if (text.length() == 0) {
                    ToastUtils.show(activity, activity.getResources().getString(activity.getResources().getIdentifier("cs_message_empty", "string", activity.getPackageName())));
                    return;
                }

                // The content id is read once and captured, so the stored row carries the same id
                // that was sent to the server.
                final long contentId = SQLFunction.getContentId(activity);
                final LoadingDialog dialog = new LoadingDialog(activity, "");
                dialog.show();
                WebAPI.sendMessage(YoFiSdkImp.instance().getAccessToken(), text, contentId,
                        Constants.MESSAGE_CONTENT_TYPE.TEXT.getValue(), new RPC.Callback() {

                    @Override
                    public void onSuccess(JSONObject json, Header[] headers) {
                        dialog.dismiss();
                        // A reply without data, id or createTime throws JSONException, which is
                        // only printed. The dialog is already gone, nothing is stored, and the
                        // text stays in the box.
                        try {
                            JSONObject data = json.getJSONObject("data");
                            // Only the text, the SEND and TEXT types and the server's createTime
                            // come from this exchange; the two 0L arguments are fixed.
                            Message message = new Message(text, Constants.MESSAGE_TYPE.SEND.getValue(),
                                    Constants.MESSAGE_CONTENT_TYPE.TEXT.getValue(), 0L, 0L, data.getLong("createTime"));
                            message.setMsgId(data.getLong("id"));
                            message.setContentId(contentId);
                            // The row is tied to the current uuid, so the constructor's query
                            // finds this message when the chat is opened again.
                            Object[] values = new Object[]{message.getId(), YoFiSdkImp.instance().getUuid(),
                                    message.getContentId(), message.getContent(), message.getData(), message.getPath(),
                                    message.getType(), message.getMsgType(), message.getSenderId(), message.getReceiverId(),
                                    message.getCreateTime(), message.getFlag(), message.getMsgId(), message.getUploaded()};
                            SQLFunction.insert(activity, values);
                            // ArrayAdapter.add appends the row and refreshes the list, so the new
                            // line shows without rebuilding the adapter.
                            adapter.add(lineOf(activity, message));
                            // The box is cleared only after a successful send, so failed text can
                            // be sent again.
                            messageEditText.setText("");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int error, String msg) {
                        dialog.dismiss();
                        ToastUtils.show(activity, msg);
                    }
                });
            }
        });
    }

    /** One row of the list: who said it and what, or the end marker. */
    private static String lineOf(ContainerActivity activity, Message message) {
        String name;
        // The end marker is checked first, on msgType, so it shows as cs_closed whatever its type.
        // Otherwise, SEND marks the player's own line and any other type the service's.
        if (message.getMsgType() == Constants.MESSAGE_CONTENT_TYPE.END.getValue()) {
            name = "cs_closed";
        } else if (message.getType() == Constants.MESSAGE_TYPE.SEND.getValue()) {
            name = "cs_me";
        } else {
            name = "cs_service";
        }
        // The string resource is the format pattern and the content its only argument, so a %
        // inside the message text is printed as is.
        return String.format(activity.getResources().getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName())), message.getContent());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestory() {
    }
}
