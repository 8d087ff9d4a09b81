/*
 * Shows the role values from the bundle in formatted labels and a form whose submit button checks
 * name, mail and question in that order, stopping at the first empty one with a toast. A complete
 * form goes to WebAPI.createMessage with the SDK access token and the problem type. The reply's
 * data gives contentId, id and createTime, which are stored through SQLFunction. The conversation
 * id is saved and kept in the static SQLFunction.content, and the question is inserted as a sent
 * text message. The chat screen then replaces this one in VerticalContainerActivity.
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
import android.widget.Spinner;
import android.widget.TextView;

import com.brinefen.sdk.activity.ContainerActivity;
import com.brinefen.sdk.activity.VerticalContainerActivity;
import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.common.Constants;
import com.brinefen.sdk.imp.middle.common.SQLFunction;
import com.brinefen.sdk.imp.middle.common.WebAPI;
import com.brinefen.sdk.imp.middle.data.Content;
import com.brinefen.sdk.imp.middle.data.Message;
import com.brinefen.sdk.imp.middle.dialog.LoadingDialog;
import com.brinefen.sdk.interfaces.IContainerView;
import com.brinefen.sdk.utils.ToastUtils;
import com.brinefen.sdk.web.RPC;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客服提问页面: the role (roleId, roleName, serverId from the bundle), the player's name, mail,
 * problem type and question. The server opens a conversation for it; the conversation is kept
 * for this user in content1, the question in message1, and the chat (FUNCTION_CODE 20) opens.
 */
public class QuestionView implements IContainerView {

    public QuestionView(final ContainerActivity activity, final Bundle bundle) {
        activity.setContentView(activity.getResources().getIdentifier("yofi_question", "layout", activity.getPackageName()));
        // Empty-string defaults keep the labels and the request free of null when the caller
        // leaves a key out.
        final String roleId = bundle.getString("roleId", "");
        final String roleName = bundle.getString("roleName", "");
        final String serverId = bundle.getString("serverId", "");

        TextView roleIdTextView = (TextView) activity.findViewById(activity.getResources().getIdentifier("txt_role_id", "id", activity.getPackageName()));
        TextView roleNameTextView = (TextView) activity.findViewById(activity.getResources().getIdentifier("txt_role_name", "id", activity.getPackageName()));
        TextView serverIdTextView = (TextView) activity.findViewById(activity.getResources().getIdentifier("txt_server_id", "id", activity.getPackageName()));
        // Each label is a format string whose placeholder is filled with the value.
        roleIdTextView.setText(String.format(activity.getResources().getString(activity.getResources().getIdentifier("cs_role_id", "string", activity.getPackageName())), roleId));
        roleNameTextView.setText(String.format(activity.getResources().getString(activity.getResources().getIdentifier("cs_role_name", "string", activity.getPackageName())), roleName));
        serverIdTextView.setText(String.format(activity.getResources().getString(activity.getResources().getIdentifier("cs_server_id", "string", activity.getPackageName())), serverId));

        final EditText nameEditText = (EditText) activity.findViewById(activity.getResources().getIdentifier("edit_name", "id", activity.getPackageName()));
        final EditText mailEditText = (EditText) activity.findViewById(activity.getResources().getIdentifier("edit_mail", "id", activity.getPackageName()));
        final EditText questionEditText = (EditText) activity.findViewById(activity.getResources().getIdentifier("edit_question", "id", activity.getPackageName()));

        // problem type = position in the list + 1
        final Spinner problemTypeSpinner = (Spinner) activity.findViewById(activity.getResources().getIdentifier("sp_problem_type", "id", activity.getPackageName()));
        // Entries come from the cs_problem_types array, so their order fixes the type numbers,
        // e.g. the third entry is sent as 3.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item,
                activity.getResources().getStringArray(activity.getResources().getIdentifier("cs_problem_types", "array", activity.getPackageName())));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        problemTypeSpinner.setAdapter(adapter);

        Button submitButton = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_submit", "id", activity.getPackageName()));
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only emptiness after trimming is checked; the mail's format is not.
                final String name = nameEditText.getText().toString().trim();
                final String mail = mailEditText.getText().toString().trim();
                final String question = questionEditText.getText().toString().trim();
                // With no selection getSelectedItemPosition returns -1, giving type 0.
                final int problemType = problemTypeSpinner.getSelectedItemPosition() + 1;

                if (name.length() == 0) {
                    ToastUtils.show(activity, activity.getResources().getString(activity.getResources().getIdentifier("cs_name_empty", "string", activity.getPackageName())));
                    return;
                }

                if (mail.length() == 0) {
                    ToastUtils.show(activity, activity.getResources().getString(activity.getResources().getIdentifier("cs_mail_empty", "string", activity.getPackageName())));
                    return;
                }

                if (question.length() == 0) {
                    ToastUtils.show(activity, activity.getResources().getString(activity.getResources().getIdentifier("cs_question_empty", "string", activity.getPackageName())));
                    return;
                }

                final LoadingDialog dialog = new LoadingDialog(activity, "");
                dialog.show();
                // The token is read from YoFiSdkImp at click time, not from the bundle.
                WebAPI.createMessage(YoFiSdkImp.instance().getAccessToken(), question, name, mail, problemType,
                        roleId, roleName, serverId, new RPC.Callback() {

                    @Override
                    public void onSuccess(JSONObject json, Header[] headers) {
                        dialog.dismiss();
                        try {
                            JSONObject data = json.getJSONObject("data");
                            // All three fields are required: a missing one throws, the stack trace
                            // is printed, and the return keeps the form open with the dialog
                            // already gone.
                            long contentId = data.getLong("contentId");
                            long msgId = data.getLong("id");
                            long createTime = data.getLong("createTime");

                            // After the id is saved, the static content object is updated in place
                            // or created, so code reading SQLFunction.content sees the new
                            // conversation.
                            SQLFunction.saveContent(activity, contentId);
                            if (SQLFunction.content != null) {
                                SQLFunction.content.setId(contentId);
                            } else {
                                SQLFunction.content = new Content(contentId);
                            }

                            // Sender and receiver ids are 0 here; the server's message id and
                            // conversation id are set just after.
                            Message message = new Message(question, Constants.MESSAGE_TYPE.SEND.getValue(),
                                    Constants.MESSAGE_CONTENT_TYPE.TEXT.getValue(), 0L, 0L, createTime);
                            message.setMsgId(msgId);
                            message.setContentId(contentId);
                            // The values go to SQLFunction.insert by position, so their order must
                            // stay in step with it; the SDK uuid sits second.
                            Object[] values = new Object[]{message.getId(), YoFiSdkImp.instance().getUuid(),
                                    message.getContentId(), message.getContent(), message.getData(), message.getPath(),
                                    message.getType(), message.getMsgType(), message.getSenderId(), message.getReceiverId(),
                                    message.getCreateTime(), message.getFlag(), message.getMsgId(), message.getUploaded()};
                            SQLFunction.insert(activity, values);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }

                        // the new conversation is open: the chat takes over from the form
                        Intent intent = new Intent();
                        // Copying the original bundle passes roleId, roleName and serverId on to
                        // the chat.
                        Bundle chatBundle = new Bundle(bundle);
                        chatBundle.putInt("FUNCTION_CODE", 20);
                        chatBundle.putInt("CONTENT_CLOSED", 0);
                        intent.putExtras(chatBundle);
                        intent.setClass(activity, VerticalContainerActivity.class);
                        activity.startActivity(intent);
                        // Disables the transition animation for the switch to the chat.
                        activity.overridePendingTransition(0, 0);
                        // Finishing the form removes it from the back stack, so back from the chat
                        // does not return to it.
                        activity.finish();
                    }

                    @Override
                    public void onFailure(int error, String msg) {
                        dialog.dismiss();
                        // On failure the form keeps its input for another submit.
                        ToastUtils.show(activity, msg);
                    }
                });
            }
        });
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
        // Returns false: this view does not handle back itself.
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
