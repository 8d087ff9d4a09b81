/*
 * Builds the customer-service screen: it inflates the "contact" layout, shows a loading dialog and
 * asks WebAPI.getContact for the contact data. The success callback fills a text block and up to
 * three contact rows from the "data" object, and it takes an image URL from the same object. When
 * that URL is non-empty, a worker thread downloads the image and hands the decoded Bitmap to the
 * handler field. The handler then sets it on imgCode. The back button closes the activity with
 * result code 16.
 */
package com.brinefen.sdk.imp.middle.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinefen.sdk.activity.ContainerActivity;
import com.brinefen.sdk.imp.middle.common.WebAPI;
import com.brinefen.sdk.imp.middle.dialog.LoadingDialog;
import com.brinefen.sdk.interfaces.IContainerView;
import com.brinefen.sdk.web.RPC;
import com.brinefen.sdk.widget.WidgetUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客服页面UI
 */
public class ContactView implements IContainerView {

    /**
     * Target for the downloaded image; the handler writes to it after the worker thread finishes,
     * so it must be assigned in the constructor before any message can arrive.
     */
    ImageView imgCode;

    /**
     * Each view is looked up through getIdentifier on the host package, so the layout must define
     * these ids or findViewById returns null.
     */
    public ContactView(final ContainerActivity activity, Bundle bundle) {
        activity.setContentView(activity.getResources().getIdentifier("contact", "layout", activity.getPackageName()));
        final TextView contentTextView;
        contentTextView = (TextView) activity.findViewById(activity.getResources().getIdentifier("content","id",activity.getPackageName()));
        imgCode = (ImageView) activity.findViewById(activity.getResources().getIdentifier("img_code","id",activity.getPackageName()));
        // The dialog stays up until one of the two callbacks runs; each of them cancels it.
        final LoadingDialog dialog = new LoadingDialog(activity, "");
        dialog.show();
        WebAPI.getContact(new RPC.Callback() {
            @Override
            public void onSuccess(JSONObject jsonObject, Header[] headers) {
                dialog.cancel();
		String url = "";               
                JSONObject obj;
                try {
                    // A missing "data" object throws here and lands in the catch below with url
                    // still empty, so nothing is downloaded.
                    obj = jsonObject.getJSONObject("data");
                    obj.has("wx");
                    // The URL is read before "content" and "list", so a malformed list later in
                    // the block still leaves url set and the image still loads.
                    if (obj.has("url")) {
                        url = obj.getString("url");
                    } else {
                        url = "";
                    }
                    if (obj.has("content")) {
                        String contentString = obj.getString("content");
                        contentTextView.setText(contentString);
                    }
                    JSONArray array;
                    // Each list entry fills a fixed row: index 0 goes to
                    // square_img1/contact_textview1, 1 to the second row and 2 to the third.
                    // Entries from index 3 on are ignored, and rows with no entry keep their
                    // layout state. For example, ["a", ""] shows row 1 with "a" and hides row 2.
                    if (obj.has("list")) {
                        array = obj.getJSONArray("list");
                        for (int i = 0; i < array.length(); i++) {
                            String content;
                            if (i == 0) {
                                content = "" + array.getString(i);
                            } else {
                                content = "\n" + array.getString(i);
                            }
                            if (i == 0) {
                                ImageView squareImg = (ImageView) activity.findViewById(activity.getResources().getIdentifier("square_img1","id",activity.getPackageName()));
                                TextView contactTextView = (TextView) activity.findViewById(activity.getResources().getIdentifier("contact_textview1","id",activity.getPackageName()));
                                String str = array.getString(i);
                                // An empty entry hides both the text and its marker image instead
                                // of showing a blank row.
                                if (str != null && str.length() > 0) {
                                    contactTextView.setText(str);
                                    contactTextView.setVisibility(View.VISIBLE);
                                    squareImg.setVisibility(View.VISIBLE);
                                } else {
                                    contactTextView.setVisibility(View.GONE);
                                    squareImg.setVisibility(View.GONE);
                                }
                            } else if (i == 1) {
                                ImageView squareImg = (ImageView) activity.findViewById(activity.getResources().getIdentifier("square_img2","id",activity.getPackageName()));
                                TextView contactTextView = (TextView) activity.findViewById(activity.getResources().getIdentifier("contact_textview2","id",activity.getPackageName()));
                                String str = array.getString(i);
                                if (str != null && str.length() > 0) {
                                    contactTextView.setText(str);
                                    contactTextView.setVisibility(View.VISIBLE);
                                    squareImg.setVisibility(View.VISIBLE);
                                } else {
                                    contactTextView.setVisibility(View.GONE);
                                    squareImg.setVisibility(View.GONE);
                                }
                            } else if (i == 2) {
                                ImageView squareImg = (ImageView) activity.findViewById(activity.getResources().getIdentifier("square_img3","id",activity.getPackageName()));
                                TextView contactTextView = (TextView) activity.findViewById(activity.getResources().getIdentifier("contact_textview3","id",activity.getPackageName()));
                                String str = array.getString(i);
                                if (str != null && str.length() > 0) {
                                    contactTextView.setText(str);
                                    contactTextView.setVisibility(View.VISIBLE);
                                    squareImg.setVisibility(View.VISIBLE);
                                } else {
                                    contactTextView.setVisibility(View.GONE);
                                    squareImg.setVisibility(View.GONE);
                                }
                            }//end if [可预见的列表项个数固定为3，可改造为动态生成]
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The image is fetched only when the server sent a non-empty "url".
                if (!url.equals("")) {
                    final String path = url;                   
                    // The network I/O runs on a new thread, and the result returns through the
                    // handler so that imgCode is touched only on the handler's thread.
                    new Thread() {
                        public void run() {
                            HttpURLConnection conn = null;
                            try {
                                URL url = new URL(path);
                                conn = (HttpURLConnection) url.openConnection();
                                conn.setRequestMethod("GET");               
                                // Only the connect timeout is set, to 10 seconds.
                                conn.setConnectTimeout(10000);
                                int code = conn.getResponseCode();
                                // Any status other than 200 posts nothing, so imgCode keeps
                                // whatever the layout gave it.
                                if (code == HttpURLConnection.HTTP_OK) {
                                    InputStream is = conn.getInputStream();
                                    // BitmapFactory.decodeStream returns null for data it cannot
                                    // decode, and that null is passed on and cleared into imgCode.
                                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                                    Message msg = Message.obtain();
                                    msg.obj = bitmap;
                                    msg.what = 1;
                                    handler.sendMessage(msg);
                                    is.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                if (conn != null) {
                                    conn.disconnect();
                                }
                            }
                        }
                    }.start();
                }
            }

            @Override
            public void onFailure(int error, String msg) {
                // A failed request only closes the dialog; the screen keeps its layout defaults.
                dialog.cancel();
            }
        });

        Button backButton = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_back", "id", activity.getPackageName()));
        WidgetUtil.setButtonStateChangeListener(backButton);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Result 16 is one of the codes FloatView.onResult answers by making its container
                // visible again.
                activity.setResult(16);
                activity.finish();
            }
        });
    }

    /**
     * This view adds no touch, key or back handling; each of these hooks returns false.
     */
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

    /**
     * Created with the instance, so it binds to the looper of the thread that constructs the view.
     * It takes any message, whatever its what value, and sets msg.obj as the bitmap.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            Bitmap bitmap = (Bitmap) msg.obj;
            imgCode.setImageBitmap(bitmap);
        }
    };

    /**
     * Nothing is stopped here, so a download thread still running can post its bitmap after
     * teardown.
     */
    @Override
    public void onDestory() {
        
    }

}
