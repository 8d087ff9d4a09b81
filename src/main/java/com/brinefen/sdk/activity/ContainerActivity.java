/*
 * Builds one SDK screen from the FUNCTION_CODE extra and then forwards activity events to it.
 * onCreate maps the code to a view object, giving it this activity and the whole extras Bundle.
 * From then on, results, back presses, key and touch events, resume and destroy reach that view
 * first. When the code matches no case, the activity finishes and containerView stays null, so
 * every forwarding method checks for null before calling it. The input handlers fall back to the
 * Activity default whenever the view returns false.
 */
package com.brinefen.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.brinefen.sdk.imp.middle.view.AddictionView;
import com.brinefen.sdk.imp.middle.view.BindPhoneView;
import com.brinefen.sdk.imp.middle.view.ChatView;
import com.brinefen.sdk.imp.middle.view.ContactView;
import com.brinefen.sdk.imp.middle.view.FloatView;
import com.brinefen.sdk.imp.middle.view.ForgetPasswordView;
import com.brinefen.sdk.imp.middle.view.IdentifyView;
import com.brinefen.sdk.imp.middle.view.LoginView;
import com.brinefen.sdk.imp.middle.view.LogingView;
import com.brinefen.sdk.imp.middle.view.ModifyPasswordView;
import com.brinefen.sdk.imp.middle.view.PayView;
import com.brinefen.sdk.imp.middle.view.ProfileView;
import com.brinefen.sdk.imp.middle.view.QuestionView;
import com.brinefen.sdk.imp.middle.view.RegisterView;
import com.brinefen.sdk.imp.middle.view.SwitchAccountView;
import com.brinefen.sdk.imp.middle.view.UpdateView;
import com.brinefen.sdk.interfaces.IContainerView;

/**
 * Hosts the SDK's screens. FUNCTION_CODE in the extras picks the view; the activity hands it
 * results, back, keys, touches, resume and destroy.
 */
public class ContainerActivity extends Activity {
    static final String LOG_TAG = "ContainerActivity";

    /**
     * Null when FUNCTION_CODE matched no case, and also after finish() until the activity is gone.
     */
    private IContainerView containerView;
    private int functionCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before any content view is set, and the view
        // constructors below may set one, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // When there are no extras, an empty Bundle is used. getInt then yields 0, which reaches
        // the default branch and closes the activity.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }
        functionCode = bundle.getInt("FUNCTION_CODE");
        // Codes 4, 5, 7 and 14 and anything above 20 have no screen and also fall to the default.
        switch (functionCode) {
            case 1:
                containerView = new LoginView(this, bundle);
                break;
            case 2:
                containerView = new RegisterView(this, bundle);
                break;
            case 3:
                containerView = new PayView(this, bundle);
                break;
            case 6:
                containerView = new ForgetPasswordView(this, bundle);
                break;
            case 8:
                containerView = new FloatView(this, bundle);
                break;
            case 9:
                containerView = new BindPhoneView(this, bundle);
                break;
            case 10:
                containerView = new SwitchAccountView(this, bundle);
                break;
            case 11:
                containerView = new ProfileView(this, bundle);
                break;
            case 12:
                containerView = new IdentifyView(this, bundle);
                break;
            case 13:
                containerView = new ModifyPasswordView(this, bundle);
                break;
            case 15:
                containerView = new AddictionView(this, bundle);
                break;
            case 16:
                containerView = new ContactView(this, bundle);
                break;
            case 17:
                containerView = new UpdateView(this, bundle);
                break;
            case 18:
                containerView = new LogingView(this, bundle);
                break;
            case 19:
                containerView = new QuestionView(this, bundle);
                break;
            case 20:
                containerView = new ChatView(this, bundle);
                break;
            default:
                Log.e(LOG_TAG, "unknown FUNCTION_CODE " + functionCode);
                finish();
                break;
        }
    }

    /**
     * Lets code holding this activity ask which screen it is showing.
     */
    public int getFunctionCode() {
        return functionCode;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (containerView != null) {
            containerView.onResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // A view that returns true has handled back itself, so the activity is not closed.
        if (containerView != null && containerView.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true stops the key here; otherwise the Activity default handles it.
        if (containerView != null && containerView.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (containerView != null && containerView.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (containerView != null) {
            containerView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        // The view is torn down before super.onDestroy so it can still use the activity.
        if (containerView != null) {
            containerView.onDestory();
        }
        super.onDestroy();
    }
}
