/*
 * Shows an update notice in a ContainerActivity, built from the UPDATE_TYPE and DOWNLOAD_URL
 * extras. The type picks the message text and decides whether the screen can be left. The download
 * button hands the URL to whatever app handles ACTION_VIEW. isForce is set once in the constructor
 * and is the only state that the back key and the close button consult. Both ways out go through
 * close(), which clears YoFiSdkImp's pending-update flag, sets result 17 and finishes.
 */
package com.brinefen.sdk.imp.middle.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brinefen.sdk.activity.ContainerActivity;
import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.common.Constants;
import com.brinefen.sdk.interfaces.IContainerView;
import com.brinefen.sdk.widget.WidgetUtil;

/**
 * The update notice that YoFiSdkImp.checkUpdate opens (UPDATE_TYPE, DOWNLOAD_URL). The download
 * button opens DOWNLOAD_URL. A forced update has no close button and ignores back, so login()
 * stays on hold; an optional one ends on close or back and clears the pending-update flag.
 */
public class UpdateView implements IContainerView {
    static final String LOG_TAG = "UpdateView";

    private ContainerActivity activity;
    /**
     * Decides both whether the close button is shown and whether back is honoured.
     */
    private boolean isForce;

    public UpdateView(final ContainerActivity activity, Bundle bundle) {
        this.activity = activity;
        activity.setContentView(activity.getResources().getIdentifier("yofi_update", "layout", activity.getPackageName()));

        // Only an exact match with FORCE's value makes the update forced; every other value,
        // including whatever getInt gives for a missing key, counts as optional.
        isForce = bundle.getInt("UPDATE_TYPE") == Constants.UPDATE_TYPE.FORCE.getValue();
        final String downloadUrl = bundle.getString("DOWNLOAD_URL");
        Log.d(LOG_TAG, "update type " + bundle.getInt("UPDATE_TYPE") + " url " + downloadUrl);

        TextView contentTextView = (TextView) activity.findViewById(activity.getResources().getIdentifier("update_content", "id", activity.getPackageName()));
        // The message resource is chosen by type and then looked up by name in the host package.
        String tips = isForce ? "yofi_update_force" : "yofi_update_optional";
        contentTextView.setText(activity.getResources().getString(activity.getResources().getIdentifier(tips, "string", activity.getPackageName())));

        Button downloadButton = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_download", "id", activity.getPackageName()));
        WidgetUtil.setButtonStateChangeListener(downloadButton);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                // The notice is not finished here, so it is still showing when the user comes back
                // from the download.
                activity.startActivity(intent);
            }
        });

        Button closeButton = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_close", "id", activity.getPackageName()));
        // A forced update removes the close button entirely, so there is no click path to close()
        // and the screen can only be left by other means.
        if (isForce) {
            closeButton.setVisibility(View.GONE);
        } else {
            WidgetUtil.setButtonStateChangeListener(closeButton);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
        }
    }

    private void close() {
        // The flag is cleared and the result is set before finish, so the caller sees result 17
        // together with the flag already reset.
        YoFiSdkImp.instance().setIsCheckUpdate(false);
        activity.setResult(17);
        activity.finish();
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
        // Returns true in both cases, so ContainerActivity never closes the screen itself. An
        // optional update leaves through close(), so the flag and result are still set; a forced
        // one swallows back.
        if (!isForce) {
            close();
        }
        return true;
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
