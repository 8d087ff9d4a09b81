/*
 * Runs the SDK's login screen inside a ContainerActivity. It binds an account and password form, a
 * dropdown of saved accounts, and buttons for phone, visitor, WeChat and QQ login. Depending on
 * the saved login type, it may skip the form and launch a separate auto-login screen instead. Each
 * login path calls a LittleApiImp endpoint, reads the same set of user fields from the JSON reply,
 * and ends in loginSuccess or loginFail. loginSuccess applies age and play-time checks that can
 * redirect to another screen; otherwise it stores the user in YoFiSdkImp and UserManager, reports
 * JSON to the login callback and finishes the activity. WeChat codes arrive through a broadcast
 * receiver, QQ tokens through BaseUiListener, and results of launched screens through onResult,
 * which can start a login again.
 */
package com.brinefen.sdk.imp.middle.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.brinefen.sdk.IFlashCallback;
import com.brinefen.sdk.YoFiSDK;
import com.brinefen.sdk.activity.ContainerActivity;
import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.common.Constants;
import com.brinefen.sdk.imp.middle.common.SQLFunction;
import com.brinefen.sdk.imp.middle.data.Content;
import com.brinefen.sdk.imp.middle.data.UserInfo;
import com.brinefen.sdk.imp.middle.dialog.LoadingDialog;
import com.brinefen.sdk.imp.middle.manager.LittleApiImp;
import com.brinefen.sdk.imp.middle.manager.UserManager;
import com.brinefen.sdk.interfaces.IContainerView;
import com.brinefen.sdk.utils.CommonUtils;
import com.brinefen.sdk.utils.ToastUtils;
import com.brinefen.sdk.web.RPC;
import com.brinefen.sdk.web.WebResult;
import com.brinefen.sdk.widget.WidgetUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IContainerView, so ContainerActivity forwards its result, resume, destroy, touch, key
 * and back events here. The class has no window of its own. Every layout lookup, toast, dialog and
 * screen launch goes through containerActivity, which must stay alive for as long as any login
 * callback can still fire.
 */
public class LoginView implements IContainerView {
    private RelativeLayout mainLayout;
    private EditText txtUserName;
    private EditText txtPassword;
    /**
     * False means the password field masks its text. The eye button flips this flag together with
     * the field's input type and the button drawable, so the three always change as a unit.
     */
    private boolean passwordVisible = false;
    private Button mDropButton;
    private RotateAnimation animation;
    private ListView mListView;
    /**
     * True while the saved-account list counts as open. It is flipped only in buttonAnimation's
     * onAnimationEnd, so during the 200 ms rotation it still holds the old state.
     */
    private boolean isExpand;
    /**
     * fromRotate and toRotate hold the next rotation of the dropdown arrow. The constructor starts
     * them at 0 and 180, and each finished animation swaps them, so successive taps rotate 0→180
     * and then 180→0.
     */
    private float fromRotate ;
    private float toRotate   ;
    private ContainerActivity containerActivity;

    private Tencent mTencent;
    /**
     * One listener instance is shared by the QQ button, the QQ retry in onResult and
     * Tencent.onActivityResultData. Because of that, every QQ authorisation reply reaches
     * BaseUiListener.onComplete.
     */
    private BaseUiListener mUiListener;
    private SsoHandler mSsoHandler;
    /**
     * Registered in the constructor and unregistered in onDestory. The two calls must stay paired,
     * or unregistering fails or the receiver outlives the activity.
     */
    WeChatBroadcastReceiver receiver;
    /**
     * WeChat codes that have already been handled. The set is only added to, so for the life of
     * this view a code delivered a second time never starts a second wechatLogin.
     */
    private Set<String> codeSet =  new HashSet<>();

    public LoginView(final ContainerActivity activity, Bundle savedInstanceState) {
        containerActivity = activity;
        isExpand = false;
        fromRotate = 0f;
        toRotate   = 180f;

        // Resources are looked up by name through getIdentifier instead of R constants. The layout
        // and every id, string and drawable named below must exist in the host app's package under
        // exactly these names. A missing name makes getIdentifier return 0.
        int layoutId = activity.getResources().getIdentifier("yofi_login_main_port", "layout", activity.getPackageName());
        activity.setContentView(layoutId);

        receiver = new WeChatBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("WECHAT_BROADCAST");
        // The flag overload with RECEIVER_NOT_EXPORTED exists only from API 33 (TIRAMISU). On that
        // level and above the receiver accepts broadcasts only from inside the app; older levels
        // use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, intentFilter);
        }
        // The Tencent instance is built with the QQ app id held by YoFiSdkImp. It is kept for the
        // QQ button and for the QQ fallback in onResult, which both check isQQInstalled and
        // isSessionValid on it.
        mTencent = Tencent.createInstance(YoFiSdkImp.instance().getQQAppId(), containerActivity.getApplicationContext());
        mUiListener = new BaseUiListener();

        int mainId = activity.getResources().getIdentifier("layout_main", "id", activity.getPackageName());
        mainLayout = (RelativeLayout)activity.findViewById(mainId);
        // The form starts hidden. The saved-login-type check at the end of the constructor then
        // either shows it or launches the auto-login screen, so the form never flashes before an
        // automatic login.
        mainLayout.setVisibility(View.GONE);
		
        int txtUsernameId = activity.getResources().getIdentifier("edit_user", "id", activity.getPackageName());
        txtUserName = (EditText) activity.findViewById(txtUsernameId);
        int txtPasswordId = activity.getResources().getIdentifier("edit_pwd", "id", activity.getPackageName());
        txtPassword = (EditText) activity.findViewById(txtPasswordId);
		
        // Prefills the form from UserManager's default user and stored password. The phone branch
        // at the end of the constructor reads these same fields to decide whether an automatic
        // login is possible.
        txtUserName.setText(UserManager.instance().getDefaultUser());
        txtPassword.setText(UserManager.instance().getPassword());

        txtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Collapses the account list when the password field gains focus. buttonAnimation
                // toggles, so calling it only while isExpand is true makes sure this closes the
                // list and never opens it.
                if(hasFocus && isExpand)
                    buttonAnimation();
            }
        });

        int listId = activity.getResources().getIdentifier("lv_default", "id", activity.getPackageName());
        mListView = (ListView)activity.findViewById(listId);
        // The same list object is captured by the adapter and the click listener, so a clicked
        // position maps directly to an entry here. The adapter's getItem returns null and is not
        // used for this lookup.
        final List<UserInfo> userInfos = UserManager.instance().getUserInfoList();
        AccountBaseAdapter adapter = new AccountBaseAdapter(activity, userInfos);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The account list can only be clicked while it is open. Filling both fields and
                // then calling buttonAnimation therefore closes it again.
                UserInfo info = userInfos.get(position);
                txtUserName.setText(info.getUsername());
                txtPassword.setText(info.getPassword());
                buttonAnimation();
            }
        });

        int dropId = activity.getResources().getIdentifier("btn_dropdown", "id", activity.getPackageName());
        mDropButton = (Button)activity.findViewById(dropId);
        mDropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap toggles the list. A tap during a running rotation starts a new
                // animation from the values not yet swapped.
                buttonAnimation();
            }
        });

        int btnVisibleViewId = activity.getResources().getIdentifier("btn_password_visible", "id", activity.getPackageName());
        final Button btnPasswordShow = (Button)activity.findViewById(btnVisibleViewId);
        btnPasswordShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches keep TYPE_CLASS_TEXT and change only the password variation. If
                // the class bit were dropped, the field would lose its text keyboard.
                if (passwordVisible) {
                    passwordVisible = false;
                    txtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    btnPasswordShow.setBackgroundResource(activity.getResources().getIdentifier("btn_password_close_2x", "drawable", activity.getPackageName()));
                }
                else {
                    passwordVisible = true;
                    txtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    btnPasswordShow.setBackgroundResource(activity.getResources().getIdentifier("btn_password_open_2x", "drawable", activity.getPackageName()));
                }
            }
        });

        int btnLoginViewId = activity.getResources().getIdentifier("btn_login", "id", activity.getPackageName());
        Button btnLogin = (Button)activity.findViewById(btnLoginViewId);
        // The same WidgetUtil state-change helper is applied to each action button below before
        // its click listener is set.
        WidgetUtil.setButtonStateChangeListener(btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String username = txtUserName.getText().toString();
                String password = txtPassword.getText().toString();
                // Only emptiness is checked here, and the text is not trimmed. startLogin trims
                // the user name afterwards, before it adds the region prefix.
                if (username.length() == 0) {
                    ToastUtils.show(activity, activity.getResources().getString(activity.getResources().getIdentifier("yofi_no_account", "string", activity.getPackageName())));
                    return;
                }

                if (password.length() == 0) {
                    ToastUtils.show(activity, activity.getResources().getString(activity.getResources().getIdentifier("yofi_no_password", "string", activity.getPackageName())));
                    return;
                }
                // Both fields are non-empty at this point. startLogin reads them again itself
                // instead of taking these locals.
                startLogin();
            }
        });

        int btnVisitorLoginId = activity.getResources().getIdentifier("btn_visitor_login", "id", activity.getPackageName());
        Button btnVisitorLogin= (Button)activity.findViewById(btnVisitorLoginId);
        WidgetUtil.setButtonStateChangeListener(btnVisitorLogin);
        // CustomClickListener splits clicks into single and fast clicks. onFastClick is empty, so
        // a click reported as fast does not start a second visitor login.
        btnVisitorLogin.setOnClickListener(new CustomClickListener() {
            @Override
            protected void onSingleClick() {
                touristLogin();
            }

            @Override
            protected void onFastClick() {

            }
        });

        int btnRegisterViewId = activity.getResources().getIdentifier("btn_register", "id", activity.getPackageName());
        Button btnRegister = (Button)activity.findViewById(btnRegisterViewId);
        WidgetUtil.setButtonStateChangeListener(btnRegister);
        btnRegister.setOnClickListener(new CustomClickListener() {
            @Override
            protected void onSingleClick() {
                // Opens another ContainerActivity with function code 2 under request code 0, then
                // hides this window. onResult makes the window visible again for result codes 6,
                // 200, 12 and 15, and finishes it for 2 or 1201.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("FUNCTION_CODE", 2);
                intent.putExtras(bundle);
                intent.setClass(activity, ContainerActivity.class);
                activity.startActivityForResult(intent, 0);
                activity.setVisible(false);
            }

            @Override
            protected void onFastClick() {

            }
        });

        int forgetViewId = activity.getResources().getIdentifier("btn_forget", "id", activity.getPackageName());
        TextView txtForget = (TextView)activity.findViewById(forgetViewId);
        txtForget.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // Same launch pattern with function code 6 and request code 6. This window is
                // hidden until onResult sees one of the result codes that re-show it.
                bundle.putInt("FUNCTION_CODE", 6);
                intent.putExtras(bundle);
                intent.setClass(activity, ContainerActivity.class);
                activity.startActivityForResult(intent, 6);
                activity.setVisible(false);
            }
        });

        int btnWechatViewId = activity.getResources().getIdentifier("btn_wechat", "id", activity.getPackageName());
        Button btnWechatLogin = (Button)activity.findViewById(btnWechatViewId);
        WidgetUtil.setButtonStateChangeListener(btnWechatLogin);
        btnWechatLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Panda========","run btnWechat OnClick");
                // Sends a WeChat auth request with scope snsapi_userinfo through the shared wxApi.
                // Nothing here waits for the reply; the resulting code is handled when
                // WeChatBroadcastReceiver gets a WECHAT_BROADCAST intent carrying "code".
                if (YoFiSdkImp.instance().wxApi.isWXAppInstalled()) {
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    YoFiSdkImp.instance().wxApi.sendReq(req);
                } else {
                    // The toast tells the user WeChat is not installed, and no request is sent.
                    ToastUtils.show( containerActivity,"未安装微信!");
                }
            }
        });

        int btnQQViewId = activity.getResources().getIdentifier("btn_qq", "id", activity.getPackageName());
        Button btnQQ = (Button)activity.findViewById(btnQQViewId);
        WidgetUtil.setButtonStateChangeListener(btnQQ);
        btnQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts QQ authorisation only when there is no valid QQ session; with a valid
                // session the tap does nothing. The result reaches mUiListener through
                // Tencent.onActivityResultData in onResult.
                if (mTencent.isQQInstalled(containerActivity)) {
                    if (!mTencent.isSessionValid()) {
                        mTencent.login(containerActivity, "get_simple_userinfo", mUiListener);
                    }
                } else {
                    ToastUtils.show( containerActivity,"未安装QQ!");
                }
            }
         });

        int thirdLoginViewId = activity.getResources().getIdentifier("ly_third", "id", activity.getPackageName());
        RelativeLayout thirdLoginView = (RelativeLayout)activity.findViewById(thirdLoginViewId);
        int tipImageViewId = activity.getResources().getIdentifier("img_tips", "id", activity.getPackageName());
        ImageView tipImage = (ImageView)activity.findViewById(tipImageViewId);
        // When third-party login is turned off, the row and tip image are hidden and the main form
        // is shrunk to a fixed 250 dp. The dp value is converted to pixels by CommonUtils.
        if (!YoFiSdkImp.instance().getShowThirdLogin()) {
            thirdLoginView.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = mainLayout.getLayoutParams();
            params.height = CommonUtils.instance().dpToPx(250);
            mainLayout.setLayoutParams(params);
            tipImage.setVisibility(View.GONE);
        } else {
            thirdLoginView.setVisibility(View.VISIBLE);
            tipImage.setVisibility(View.VISIBLE);
        }

        int loginLogoId = activity.getResources().getIdentifier("login_logo", "id", activity.getPackageName());
        ImageView loginLogoImageView = (ImageView)activity.findViewById(loginLogoId);
        if (YoFiSdkImp.instance().getShowLoginLogo()) {
            loginLogoImageView.setImageResource(activity.getResources().getIdentifier("img_logo_2x", "drawable", activity.getPackageName()));
        } else {
            // A resource id of 0 clears the logo image, so no logo is shown.
            loginLogoImageView.setImageResource(0);
        }

        // Picks the start-up path from the saved login type. A value of -1 shows the form
        // directly. Visitor, WeChat, QQ and Weibo types hand straight off to the auto-login
        // screen. The phone type does so only when the prefilled fields are not both empty.
        int loginType = UserManager.instance().getLoginType();
        if (loginType == -1) {
            mainLayout.setVisibility(View.VISIBLE);
            return;
        }

        // Each of these four types hands off without looking at the form fields, because their
        // logins rely on stored tokens or stored visitor credentials rather than on what is typed
        // here.
        if (loginType == Constants.LOGIN_TYPE.TOURIST.getValue() || loginType == Constants.LOGIN_TYPE.WECHAT.getValue() || loginType == Constants.LOGIN_TYPE.QQ.getValue() || loginType == Constants.LOGIN_TYPE.WEIBO.getValue()) {
            startLogingActivity(loginType);
            return;
        }

        if (loginType == Constants.LOGIN_TYPE.PHONE.getValue()) {
            String username = txtUserName.getText().toString();
            String password = txtPassword.getText().toString();
            // The form is shown only when both fields are empty. For example, an empty user name
            // with a saved password still goes to the auto-login screen.
            if (username.length() == 0 && password.length() == 0) {
                mainLayout.setVisibility(View.VISIBLE);
            } else {
                startLogingActivity(loginType);
            }
            return;
        }
        // Any login type not matched above falls back to showing the form.
        mainLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Rotates the dropdown arrow about its centre for 200 ms and toggles the account list when the
     * rotation ends. All state changes happen in onAnimationEnd, so isExpand, the list's
     * visibility and the next angles change together after the arrow has turned.
     */
    private void buttonAnimation() {
        animation = new RotateAnimation(fromRotate, toRotate, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);//创建旋转动画
        animation.setDuration(200);  //动画时间
        // fillAfter keeps the arrow at its end angle. Because the angles are swapped afterwards,
        // the next animation starts from where this one stopped and the arrow does not jump back.
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The list is disabled while the arrow turns, so a row tap mid-animation cannot
                // fill the fields and start another toggle.
                mListView.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Trace from a fresh view: isExpand is false and the arrow turns 0→180. At the end
                // the list opens, isExpand becomes true and the angles become 180→0 for the next
                // tap, which closes the list and restores 0→180.
                if (isExpand) {
                    isExpand = false;
                    mListView.setVisibility(View.GONE);
                    mListView.setEnabled(false);
                    fromRotate = 0f;
                    toRotate= 180f;
                } else {
                    isExpand = true;
                    // With one saved account or none, the list stays hidden even though isExpand
                    // becomes true. The arrow still flips, so the next tap runs the collapse
                    // branch.
                    if (UserManager.instance().getUserInfoList().size() > 1) {
                        mListView.setVisibility(View.VISIBLE);
                        mListView.setEnabled(true);
                    } else {
                        mListView.setVisibility(View.GONE);
                        mListView.setEnabled(false);
                    }
                    fromRotate = 180f;
                    toRotate = 0f;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mDropButton.startAnimation(animation);
    }

    /**
     * Launches the auto-login screen with function code 18, request code 18 and the login type it
     * should use. Its result is handled in onResult, where code 1801 runs the login for the type
     * returned in the intent.
     */
    private void startLogingActivity(int loginType) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("FUNCTION_CODE", 18);
        bundle.putInt("LOGIN_TYPE", loginType);
        intent.putExtras(bundle);
        intent.setClass(containerActivity, ContainerActivity.class);
        containerActivity.startActivityForResult(intent, 18);
    }

    //---------------------手机登陆---------------------
    private void startLogin() {
        // The user name is trimmed and prefixed with "+" and the region_code string resource; for
        // example, region code 44 and user 12345 give "+4412345". Only the prefixed form is sent
        // to phoneLogin. saveUserInfo and put later store the trimmed name without the prefix.
        final String username = txtUserName.getText().toString().trim();
        String region_code = containerActivity.getResources().getString(containerActivity.getResources().getIdentifier("region_code", "string", containerActivity.getPackageName()));
        final String realname =  "+" + region_code + username;

        final String password = txtPassword.getText().toString();
        String version = CommonUtils.instance().getAppVersionName(containerActivity);
        // The loading dialog stays up through the retries in onFailure and is dismissed either on
        // the first success reply or after the last failed retry.
        final LoadingDialog dialog = new LoadingDialog(containerActivity, containerActivity.getResources().getString(containerActivity.getResources().getIdentifier("start_to_login", "string", containerActivity.getPackageName())));
        dialog.show();
        LittleApiImp.phoneLogin(realname, password, version, new RPC.Callback() {
            // The retry counter lives in this anonymous callback, and the retry passes the same
            // callback back as "this", so the count carries over between attempts instead of
            // resetting.
            private  int count = 0;
            @Override
            public void onSuccess(JSONObject res, Header[] headers) {
                // These defaults apply to any field the reply leaves out: age 18, not
                // authenticated, user type 0, no forced authentication, and empty strings.
                int code = 0;
                String msg = "";
                String phone = "";
                int age = 18;
                boolean authened = false;
                String userId = "";
                String uuid = "";
                String nickname = "";
                String accessToken = "";
                String idCard = "";
                int userType = 0;
                int forceAuth = 0;
                dialog.dismiss();
                // A JSONException stops parsing where it is thrown. Fields read before that keep
                // their values, and the rest keep the defaults above.
                try {
                    code = res.getInt("code");
                    msg  = res.getString("msg");
                    JSONObject data = res.getJSONObject("data");
                    if (data.has("nickname")) {
                        nickname = data.getString("nickname");
                    }

                    if (data.has("isAuthentication")) {
                        authened = data.getBoolean("isAuthentication");
                    }

                    if (data.has("phone")) {
                        phone = data.getString("phone");
                    }

                    if (data.has("userId")) {
                        // The user id is read as a long and turned into a decimal string by
                        // concatenation, since the SDK state and the callback JSON carry it as a
                        // string.
                        userId = "" + data.getLong("userId");
                    }

                    if (data.has("uuid")) {
                        uuid = data.getString("uuid");
                    }

                    if (data.has("idCard")) {
                        idCard = data.getString("idCard");
                    }

                    if (data.has("age")) {
                        age = data.getInt("age");
                    }

                    if (data.has("accessToken")) {
                        accessToken = data.getString("accessToken");
                    }

                    // Each entry in "holidays" is added to UserManager as an int. loginSuccess
                    // later asks UserManager.isHoliday to choose between the two play-time limits
                    // for minors.
                    if (data.has("holidays")) {
                        JSONArray holidays = data.getJSONArray("holidays");
                        for (int i = 0; i < holidays.length(); i++) {
                            int day = holidays.getInt(i);
                            UserManager.instance().addHoliday(day);
                        }
                    }

                    if (data.has("userType")) {
                        userType = data.getInt("userType");
                    }

                    if(data.has("isForceAuthentication")){
                        forceAuth = data.getInt("isForceAuthentication");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A code of 0 means success. The credentials and the phone login type are saved
                // before loginSuccess runs, so the next start-up prefills them and can take the
                // automatic phone path.
                if (code == 0) {
                    UserManager.instance().saveUserInfo(username, password, Constants.LOGIN_TYPE.PHONE.getValue(), nickname);
                    UserManager.instance().put(username, password);
                    // isTourist is false here. For a phone account that is not authenticated,
                    // loginSuccess therefore opens the verification screen.
                    loginSuccess( accessToken,  userId,uuid,  nickname, authened,  age,  phone, idCard, false, userType, forceAuth);
                } else {
                    loginFail(code, msg);
                }
            }

            @Override
            public void onFailure(int code, String res) {
                // Trace: the first failure raises count to 1 and retries, then to 2 and 3 with a
                // retry each time. The fourth failure sees count 3 > 2, so it dismisses the dialog
                // and reports the failure: four requests in all.
                if (count > 2) {
                    dialog.dismiss();
                    loginFail(code, res);
                } else {
                    count++;
                    LittleApiImp.phoneLogin(realname, password, version, this);
                }
            }
        });
    }

    //---------------------游客登陆---------------------
    private void touristLogin() {
        // Logs in with the visitor name and password stored in UserManager. The server can return
        // new visitor credentials in "loginName" and "password", and these are saved below.
        String version = CommonUtils.instance().getAppVersionName(containerActivity);
        final LoadingDialog dialog = new LoadingDialog(containerActivity, containerActivity.getResources().getString(containerActivity.getResources().getIdentifier("start_to_login", "string", containerActivity.getPackageName())));
        dialog.show();
        LittleApiImp.touristLogin(UserManager.instance().getTouristUser(), UserManager.instance().getTouristPassword(), version, new RPC.Callback() {
            @Override
            public void onSuccess(JSONObject res, Header[] headers) {
                int code = 0;
                String msg = "";
                String phone = "";
                int age = 18;
                boolean authened = false;
                String userId = "";
                String uuid = "";
                String nickname = "";
                String accessToken = "";
                String idCard = "";
                String loginName = "";
                String password = "";
                int isRegGame = 0;
                int userType = 0;
                int forceAuth = 0;
                dialog.dismiss();
                try {
                    code = res.getInt("code");
                    msg  = res.getString("msg");

                    JSONObject data = res.getJSONObject("data");
                    if (data.has("userId")) {
                        userId = "" + data.getLong("userId");
                    }

                    if (data.has("uuid")) {
                        uuid = data.getString("uuid");
                    }

                    if (data.has("nickname")) {
                        nickname = data.getString("nickname");
                    }

                    if (data.has("isAuthentication")) {
                        authened = data.getBoolean("isAuthentication");
                    }

                    if (data.has("phone")) {
                        phone = data.getString("phone");
                    }

                    if (data.has("loginName")) {
                        loginName = data.getString("loginName");
                    }

                    if (data.has("password")) {
                        password = data.getString("password");
                    }

                    if (data.has("idCard")) {
                        idCard = data.getString("idCard");
                    }

                    if (data.has("age")) {
                        age = data.getInt("age");
                    }

                    if (data.has("accessToken")) {
                        accessToken = data.getString("accessToken");
                    }


                    if (data.has("holidays")) {
                        JSONArray holidays = data.getJSONArray("holidays");
                        for (int i = 0; i < holidays.length(); i++) {
                            int day = holidays.getInt(i);
                            UserManager.instance().addHoliday(day);
                        }
                    }

                    if (data.has("userType")) {
                        userType = data.getInt("userType");
                    }

                    if (data.has("isForceAuthentication")) {
                        forceAuth = data.getInt("isForceAuthentication");
                    }

                    if (data.has("isRegGame")) {
                        isRegGame = data.getInt("isRegGame");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Visitor info is saved before the result code is checked, so a reply with a
                // non-zero code still updates it. New credentials are stored only when both
                // loginName and password arrived; otherwise only the nickname is saved.
                if (!loginName.equals("") && !password.equals("")) {
                    UserManager.instance().saveTouristInfo(loginName, password, nickname);
                } else {
                    UserManager.instance().saveTouristInfo(nickname);
                }

                if (code == 0) {
                    // An isRegGame value of 1 records a Complete_Registration event with method
                    // "wx" before loginSuccess runs.
                    if (isRegGame == 1) {
                        Bundle bundle = new Bundle();
                        bundle.putString("method", "wx");
                        YoFiSdkImp.instance().eventRecord("Complete_Registration", bundle);
                    }
                	// isTourist is true, which skips the verification screen in loginSuccess even
                	// when the account is not authenticated.
                	loginSuccess( accessToken,  userId, uuid, nickname, authened,  age,  phone, idCard, true, userType, forceAuth);
                } else {
                    loginFail(code, msg);
                }
            }

            @Override
            public void onFailure(int code, String res) {
                // Unlike the phone login, a visitor login failure is reported at once with no
                // retry.
                dialog.dismiss();
                loginFail(code, res);
            }
        });
    }

    //---------------------微信登陆---------------------
    private void wechatLogin(Context context, String code) {
        // Called from WeChatBroadcastReceiver with the receiver's context, which hosts the loading
        // dialog. Resource ids are still resolved through containerActivity.
        Log.d("Panda========","run wechatLogin");
        String version = CommonUtils.instance().getAppVersionName(containerActivity);
        final LoadingDialog dialog = new LoadingDialog(context, context.getResources().getString(containerActivity.getResources().getIdentifier("start_to_login", "string", containerActivity.getPackageName())));
        dialog.show();
        // Sends the WeChat auth code to the server. The reply is parsed the same way as the other
        // logins, and here the result code is kept in resultCode so that the captured auth code
        // stays available for saveToken.
        LittleApiImp.wechatLogin(code, version, new RPC.Callback() {
            @Override
            public void onSuccess(JSONObject res, Header[] headers) {
                int resultCode = 0;
                String msg = "";
                String phone = "";
                int age = 18;
                boolean authened = false;
                String userId = "";
                String uuid = "";
                String nickname = "";
                String accessToken = "";
                String idCard = "";
                int isRegGame = 0;
                int userType = 0;

                int forceAuth = 0;
                dialog.dismiss();
                try {
                    resultCode = res.getInt("code");
                    Log.d("Panda========","LittleApiImp.wechatLogin:" + resultCode);
                    msg  = res.getString("msg");
                    JSONObject data = res.getJSONObject("data");
                    if (data.has("userId")) {
                        userId = "" + data.getLong("userId");
                    }

                    if (data.has("uuid")) {
                        uuid = data.getString("uuid");
                    }

                    if (data.has("nickname")) {
                        nickname = data.getString("nickname");
                    }

                    if (data.has("isAuthentication")) {
                        authened = data.getBoolean("isAuthentication");
                    }

                    if (data.has("phone")) {
                        phone = data.getString("phone");
                    }

                    if (data.has("idCard")) {
                        idCard = data.getString("idCard");
                    }

                    if (data.has("age")) {
                        age = data.getInt("age");
                    }

                    if (data.has("accessToken")) {
                        accessToken = data.getString("accessToken");
                    }

                    if (data.has("isRegGame")) {
                        isRegGame = data.getInt("isRegGame");
                    }

                    if (data.has("holidays")) {
                        JSONArray holidays = data.getJSONArray("holidays");
                        for (int i = 0; i < holidays.length(); i++) {
                            int day = holidays.getInt(i);
                            UserManager.instance().addHoliday(day);
                        }
                    }

                    if (data.has("userType")) {
                        userType = data.getInt("userType");
                    }

                    if (data.has("isForceAuthentication")) {
                        forceAuth = data.getInt("isForceAuthentication");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (resultCode == 0) {
                    if (isRegGame == 1) {
                        Bundle bundle = new Bundle();
                        bundle.putString("method", "wx");
                        YoFiSdkImp.instance().eventRecord("Complete_Registration", bundle);
                    }
                    // Stores the WeChat auth code itself as the saved token under the WeChat login
                    // type, along with the nickname, before loginSuccess runs.
                    UserManager.instance().saveToken(Constants.LOGIN_TYPE.WECHAT.getValue(), code, "", nickname);
                    Log.d("Panda========","loginSuccess:" + nickname);
                    loginSuccess(accessToken, userId, uuid, nickname, authened, age, phone, idCard, false, userType, forceAuth);
                } else {
                    Log.d("Panda========","loginFail:" + msg);
                    loginFail(resultCode, msg);
                }
            }

            @Override
            public void onFailure(int code, String res) {
                dialog.dismiss();
                loginFail(code, res);
            }
        });

    }

    //---------------------QQ登陆---------------------
    private void qqLogin(String access_token) {
        // Takes a QQ access token either from BaseUiListener after a fresh authorisation or from
        // UserManager's saved token in onResult, and exchanges it with the server for an SDK
        // login.
        Log.d("Panda","qqLogin");
        String version = CommonUtils.instance().getAppVersionName(containerActivity);
        final LoadingDialog dialog = new LoadingDialog(containerActivity, containerActivity.getResources().getString(containerActivity.getResources().getIdentifier("start_to_login", "string", containerActivity.getPackageName())));
        dialog.show();
        LittleApiImp.qqLogin(access_token, version, new RPC.Callback() {
            @Override
            public void onSuccess(JSONObject res, Header[] headers) {
                int code = 0;
                String msg = "";
                String phone = "";
                int age = 18;
                boolean authened = false;
                String userId = "";
                String uuid = "";
                String nickname = "";
                String accessToken = "";
                String idCard = "";
                int isRegGame = 0;
                int userType = 0;
                int forceAuth = 0;
                dialog.dismiss();
                try {
                    Log.d("Panda", "=======res received");
                    code = res.getInt("code");
                    msg =res.getString("msg");
                    JSONObject data = res.getJSONObject("data");
                    if (data.has("userId")) {
                        userId = "" + data.getLong("userId");
                    }

                    if (data.has("uuid")) {
                        uuid = data.getString("uuid");
                    }

                    if (data.has("nickname")) {
                        nickname = data.getString("nickname");
                    }

                    if (data.has("isAuthentication")) {
                        authened = data.getBoolean("isAuthentication");
                    }

                    if (data.has("phone")) {
                        phone = data.getString("phone");
                    }

                    if (data.has("idCard")) {
                        idCard = data.getString("idCard");
                    }

                    if (data.has("age")) {
                        age = data.getInt("age");
                    }

                    if (data.has("accessToken")) {
                        accessToken = data.getString("accessToken");
                    }

                    if (data.has("isRegGame")) {
                        isRegGame = data.getInt("isRegGame");
                    }

                    // Only whether "accessToken" is present is logged, not its value.
                    String tokenState = data.has("accessToken") ? "<present>" : "token is null";
                    Log.d("PandaQQLogin", "========accessToken:" + tokenState);
                    if (data.has("holidays")) {
                        JSONArray holidays = data.getJSONArray("holidays");
                        for (int i = 0; i < holidays.length(); i++) {
                            int day = holidays.getInt(i);

                            UserManager.instance().addHoliday(day);
                        }
                    }

                    if (data.has("userType")) {
                        userType = data.getInt("userType");
                    }

                    if(data.has("isForceAuthentication")){
                        forceAuth = data.getInt("isForceAuthentication");
                     }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (code == 0) {
                    if (isRegGame == 1) {
                        Bundle bundle = new Bundle();
                        bundle.putString("method", "qq");
                        YoFiSdkImp.instance().eventRecord("Complete_Registration", bundle);
                    }

                    // Saves the QQ token passed into this method, not the SDK token from the
                    // reply, under the QQ login type. Both the QQ button path and the onResult
                    // fallback end up here.
                    UserManager.instance().saveToken(Constants.LOGIN_TYPE.QQ.getValue(), access_token, "", nickname);
                    loginSuccess( accessToken,  userId,uuid,  nickname, authened,  age,  phone, idCard, false, userType, forceAuth);
                } else {
                    loginFail(code, msg);
                }
            }

            @Override
            public void onFailure(int code, String res) {
                dialog.dismiss();
                loginFail(code, res);
            }
        });

    }


    /**
     * Completes a login after any server reply with code 0. Depending on age, authentication and
     * play time, it opens a blocking alert, opens verification, or publishes the user to the SDK
     * and the game's login callback and then finishes. The early branches return before the SDK's
     * user fields are set.
     */
    private void loginSuccess(final String accessToken, final String userId, final String uuid,
         final String nickname, boolean authened, int age, String phone, String idCard, boolean isTourist, int userType, int forceAuth){
        // Resets the login-processing flag and reports SDK stage 30 at entry, whichever branch
        // follows. Stage 80 is reported only just before the success callback.
        YoFiSdkImp.instance().resetLoginProcessing();
        YoFiSdkImp.instance().sdkStage(30);
        YoFiSdkImp.instance().setUuid(uuid);
        // The forced-authentication flag is stored first and read back, so the later checks use
        // the SDK's own value of it.
        YoFiSdkImp.instance().setIsForceAuthen(forceAuth == 1);
        boolean forceAuthen = YoFiSdkImp.instance().isForceAuthen();

        // Under age 8 the login goes no further: an alert with addiction_alert_6 opens through
        // function code 15, the form is made visible behind it, and this window is hidden. No
        // token, user id or callback is set in this case.
        if (age < 8) {
            Intent intent= new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("FUNCTION_CODE", 15);
            bundle.putInt("ADDICITION", Constants.ADDICITION_TYPE.PRELOGIN.getValue());
            bundle.putString("CONTENT", containerActivity.getResources().getString(containerActivity.getResources().getIdentifier("addiction_alert_6", "string", containerActivity.getPackageName())));
            intent.putExtras(bundle);
            intent.setClass(containerActivity, ContainerActivity.class);
            containerActivity.startActivityForResult(intent, 0);
            mainLayout.setVisibility(View.VISIBLE);
            containerActivity.setVisible(false);
            return;
        }

        // Both branches leave SQLFunction.content holding the id returned by getContentId for this
        // activity. If no content object exists yet, a new one is created.
        if (SQLFunction.content != null) {
        	long cid = SQLFunction.getContentId(containerActivity);
        	SQLFunction.content.setId(cid);
        } else {
        	SQLFunction.content = new Content(SQLFunction.getContentId(containerActivity));
        	SQLFunction.getContentId(containerActivity);
        }

        // getMaxMsgId is called for its effect inside SQLFunction; its return value is not used
        // here.
        SQLFunction.getMaxMsgId(containerActivity);

        // The welcome_back string is used as a format pattern with the nickname as its argument,
        // and the toast is placed at the top centre.
        Toast toast = Toast.makeText(containerActivity, String.format(containerActivity.getResources().getString(containerActivity.getResources().getIdentifier("welcome_back", "string", containerActivity.getPackageName())), nickname), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
        YoFiSdkImp.instance().setAccessToken(accessToken);
        YoFiSdkImp.instance().setNickname(nickname);
        YoFiSdkImp.instance().setUserId(userId);
        YoFiSdkImp.instance().setPhone(phone);
        // The visitor flag in UserManager comes from the server's userType being 0, not from the
        // isTourist argument, which only controls the branches below.
        UserManager.instance().setTourist(userType == 0);
        UserManager.instance().setAuthen(authened);
        UserManager.instance().setAge(age);
        UserManager.instance().setPhoneNumber(phone);
        // An account that is not authenticated and is not a visitor goes to verification (function
        // code 12) under request code 10. The intent carries the current function code, the SDK
        // token and the back-button and direct-login flags. The login callback is not called on
        // this path.
        if (!authened && !isTourist) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("FUNCTION_CODE", 12);
            bundle.putInt("PRE_FUNCTION_CODE", containerActivity.getFunctionCode());
            bundle.putBoolean("SHOW_BACK", true);
            bundle.putBoolean("DIRECT_LOGIN",true);
            bundle.putString("ACCESS_TOKEN",accessToken);
            Log.d("PandaLoginView", "=======ACCESS_TOKEN passed");
            intent.putExtras(bundle);
            intent.setClass(containerActivity,ContainerActivity.class);
            containerActivity.startActivityForResult(intent, 10);
            containerActivity.setVisible(false);
            mainLayout.setVisibility(View.VISIBLE);
        } else {
            // The minor check needs all four conditions: authenticated, an id card, under 18, and
            // forced authentication. The limit is 3 * 3600 = 10800 on a holiday and 1.5 * 3600 =
            // 5400 otherwise. For example, an online time of 6000 passes on a holiday but is
            // blocked on a normal day.
            if (authened && !idCard.equals("") && age < 18 && forceAuthen) {
                UserManager.instance().startTimer(idCard);
                boolean withinLimit = false;
                if (UserManager.instance().isHoliday()) {
                	withinLimit = (UserManager.instance().getOnlineTime() < 3 * 3600);
                } else {
                	withinLimit = (UserManager.instance().getOnlineTime() < 1.5 * 3600);
                }
                // Over the limit, the addiction_alert_9 alert opens through function code 15 and
                // this window is hidden. The method returns before the callback runs, so the game
                // never sees a successful login.
                if (!withinLimit) {
                	Intent intent = new Intent();
                	Bundle bundle = new Bundle();
                	bundle.putInt("FUNCTION_CODE", 15);
                    bundle.putInt("ADDICITION", Constants.ADDICITION_TYPE.PRELOGIN.getValue());
                    bundle.putString("CONTENT", containerActivity.getResources().getString(containerActivity.getResources().getIdentifier("addiction_alert_9", "string", containerActivity.getPackageName())));
                	intent.putExtras(bundle);
                	intent.setClass(containerActivity, ContainerActivity.class);
                	containerActivity.startActivityForResult(intent,0);
                    mainLayout.setVisibility(View.VISIBLE);
                    containerActivity.setVisible(false);
                	return;
                }
            } else {
                // In every case that does not qualify for the minor check, the per-id-card timer
                // is stopped.
                UserManager.instance().stopTimer();
            }
            // 游客处理
            if (isTourist && forceAuthen) {
                // A visitor under forced authentication gets its own timer with a fixed threshold
                // of 3600. Once that is reached, the alert is started with startActivity and this
                // activity finishes, so no result comes back to onResult.
                UserManager.instance().startTouristTimer();
                if (UserManager.instance().getTouristOnlineTime() >= 3600) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("FUNCTION_CODE", 15);
                    bundle.putInt("ADDICITION", Constants.ADDICITION_TYPE.PRETOURIST.getValue());
                    bundle.putString("CONTENT", containerActivity.getResources().getString(containerActivity.getResources().getIdentifier("addiction_alert_12", "string", containerActivity.getPackageName())));
                    intent.putExtras(bundle);
                    intent.setClass(containerActivity, ContainerActivity.class);
                    containerActivity.startActivity(intent);
                    containerActivity.finish();
                    return;
                }
            } else {
                UserManager.instance().stopTouristTimer();
            }

            // Builds the JSON handed to the game. It holds code 0, "ok", the token, authentication
            // flag, user id, phone and age, but not the uuid, nickname or id card.
            JSONObject loginData = new JSONObject();
            try {
                loginData.put("code", 0);
                loginData.put("accessToken", accessToken);
                loginData.put("authened", authened);
                loginData.put("msg","ok");
                loginData.put("userId", userId);
                loginData.put("phone", phone);
                loginData.put("age", age);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            YoFiSdkImp.instance().sdkStage(80);
            // Reports stage 80 and then passes the JSON string to the login callback registered in
            // YoFiSdkImp.
            YoFiSdkImp.instance().getLoginCallback().onLoginSuccess(loginData.toString());
            Activity mainActivity = YoFiSdkImp.instance().getMainActivity();
            Boolean isShowFloatButton = YoFiSdkImp.instance().getIsShowFloatButton();
            // The floating button is requested only when the SDK holds a main activity and the
            // show flag is set. It goes through YoFiSDK.execute with function code 4, the token
            // and gravity 7, and its callback ignores both outcomes.
            if(mainActivity != null && isShowFloatButton) {
                Intent intent1 = new Intent();
                Bundle bundle1 = new Bundle();
                bundle1.putInt("FUNCTION_CODE", 4);
                bundle1.putString("ACCESS_TOKEN", accessToken);
                bundle1.putInt("GRAVITY", 7);
                intent1.putExtras(bundle1);
                YoFiSDK.execute(mainActivity, intent1, new IFlashCallback() {
                    @Override
                    public void onSuccess(String objectString) {

                    }

                    @Override
                    public void onFailed(int errorCode) {

                    }
                });
            }
            // Finishing here ends the login screen after the callback has run.
            containerActivity.finish();
        }
    }

    /**
     * Reports the failure code to the game's login callback, toasts the message and shows the form
     * so the user can try again. Codes LOGIN_ERROR_903 and LOGIN_ERROR_904 also open a blocking
     * alert, addiction_alert_10 or addiction_alert_6 respectively, with this window hidden behind
     * it.
     */
    private void loginFail(int code, String msg) {
        YoFiSdkImp.instance().getLoginCallback().onLoginFailed(code);
        ToastUtils.show(containerActivity, msg);
        mainLayout.setVisibility(View.VISIBLE);
        if (code == WebResult.LOGIN_ERROR_903.code || code == WebResult.LOGIN_ERROR_904.code) {
            String alertText = "";
        	if (code == WebResult.LOGIN_ERROR_903.code) {
        		alertText = containerActivity.getResources().getString(containerActivity.getResources().getIdentifier("addiction_alert_10", "string", containerActivity.getPackageName()));
        	} else if (code == WebResult.LOGIN_ERROR_904.code) {
        		alertText = containerActivity.getResources().getString(containerActivity.getResources().getIdentifier("addiction_alert_6", "string", containerActivity.getPackageName()));
        	}
            Intent intent= new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("FUNCTION_CODE", 15);
            bundle.putInt("ADDICITION", Constants.ADDICITION_TYPE.PRELOGIN.getValue());
            bundle.putString("CONTENT", alertText);
            intent.putExtras(bundle);
            intent.setClass(containerActivity, ContainerActivity.class);
            containerActivity.startActivityForResult(intent, 0);
            mainLayout.setVisibility(View.VISIBLE);
            containerActivity.setVisible(false);
            // Only this alert branch resets the login-processing flag; the plain failure path
            // above leaves it unchanged.
            YoFiSdkImp.instance().resetLoginProcessing();

        }
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent intent) {
        // Result code 2 or 1201 finishes the login screen and resets the processing flag, ending
        // this login attempt.
        if (resultCode == 2 || resultCode == 1201) {
            containerActivity.finish();
            YoFiSdkImp.instance().resetLoginProcessing();
        } else if (resultCode == 6 || resultCode == 200 || resultCode == 12 || resultCode == 15) {
            // These result codes bring back the window that the launching code hid with
            // setVisible(false).
            containerActivity.setVisible(true);
        } else if (resultCode == 18) {
            // Result 18 shows the form, covering the start-up case where the constructor kept it
            // hidden and handed off to the auto-login screen.
            mainLayout.setVisibility(View.VISIBLE);
        } else if (resultCode == 1801) {
            // Result 1801 runs the login for the type returned in the intent, with 0 used when the
            // extra is missing. The visitor and phone types call their own login methods directly.
            int type = intent.getIntExtra("LOGIN_TYPE", 0);
            if (type == Constants.LOGIN_TYPE.TOURIST.getValue()) {
                touristLogin();
                return;
            }

            if (type == Constants.LOGIN_TYPE.PHONE.getValue()) {
                startLogin();
                return;
            }

            // The saved SDK token is read from the private "YoFiSdk" preferences. A non-empty
            // token is exchanged through tokenLogin for the given type. With no token, WeChat
            // sends a fresh auth request and QQ logs in with UserManager's saved token.
            SharedPreferences prefs =  containerActivity.getSharedPreferences("YoFiSdk", Activity.MODE_PRIVATE);
            prefs.edit();
            String access_token = prefs.getString("YoFI_AccessToken", "");
            if (access_token != null && access_token.length() > 0) {
                final LoadingDialog dialog = new LoadingDialog(containerActivity, containerActivity.getResources().getString(containerActivity.getResources().getIdentifier("start_to_login", "string", containerActivity.getPackageName())));
                dialog.show();
                // This reply is parsed like the other logins. A code of 0 goes to loginSuccess
                // with isTourist false, and an isRegGame of 1 records the registration event with
                // method "wx" whatever the type.
                LittleApiImp.tokenLogin(access_token, type, CommonUtils.instance().getAppVersionName(containerActivity), new RPC.Callback() {
                    @Override
                    public void onSuccess(JSONObject res, Header[] headers) {
                        int code = 0;
                        String msg = "";
                        String phone = "";
                        int age = 18;
                        boolean authened = false;
                        String userId = "";
                        String uuid = "";
                        String nickname = "";
                        String accessToken = "";
                        String idCard = "";
                        int isRegGame = 0;
                        int userType = 0;
                        int forceAuth = 0;
                        dialog.dismiss();
                        try {
                            code = res.getInt("code");
                            Log.d("Panda========","LittleApiImp.wechatLogin:" + code);
                            msg  = res.getString("msg");
                            JSONObject data = res.getJSONObject("data");
                            if (data.has("userId")) {
                                userId = "" + data.getLong("userId");
                            }

                            if (data.has("uuid")) {
                                uuid = data.getString("uuid");
                            }

                            if (data.has("nickname")) {
                                nickname = data.getString("nickname");
                            }

                            if (data.has("isAuthentication")) {
                                authened = data.getBoolean("isAuthentication");
                            }

                            if (data.has("phone")) {
                                phone = data.getString("phone");
                            }

                            if (data.has("idCard")) {
                                idCard = data.getString("idCard");
                            }

                            if (data.has("age")) {
                                age = data.getInt("age");
                            }

                            if (data.has("accessToken")) {
                                accessToken = data.getString("accessToken");
                            }

                            if (data.has("isRegGame")) {
                                isRegGame = data.getInt("isRegGame");
                            }

                            if (data.has("holidays")) {
                                JSONArray holidays = data.getJSONArray("holidays");
                                for (int i = 0; i < holidays.length(); i++) {
                                    int day = holidays.getInt(i);
                                    UserManager.instance().addHoliday(day);
                                }
                            }

                            if (data.has("userType")) {
                                userType = data.getInt("userType");
                            }

                            if(data.has("isForceAuthentication")){
                                forceAuth = data.getInt("isForceAuthentication");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (code == 0) {
                            if (isRegGame == 1) {
                                Bundle bundle = new Bundle();
                                bundle.putString("method", "wx");
                                YoFiSdkImp.instance().eventRecord("Complete_Registration", bundle);
                            }
                            Log.d("Panda========","loginSuccess:" + nickname);
                            loginSuccess(accessToken, userId, uuid, nickname, authened, age, phone, idCard, false, userType, forceAuth);
                        } else {
                            Log.d("Panda========","loginFail:" + msg);
                            // When the token is rejected, WeChat is authorised again if it is
                            // installed. Otherwise the login type is reset to -1 and this screen
                            // is relaunched with function code 1 and no transition, so the
                            // constructor shows the form.
                            if (type == Constants.LOGIN_TYPE.WECHAT.getValue()) {
                                if (YoFiSdkImp.instance().wxApi.isWXAppInstalled()) {
                                    SendAuth.Req req = new SendAuth.Req();
                                    req.scope = "snsapi_userinfo";
                                    YoFiSdkImp.instance().wxApi.sendReq(req);
                                } else {
                                    UserManager.instance().setLoginType(-1);
                                    Intent intent = new Intent();
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("FUNCTION_CODE", 1);
                                    intent.putExtras(bundle);
                                    intent.setClass(containerActivity, ContainerActivity.class);
                                    containerActivity.startActivity(intent);
                                    containerActivity.overridePendingTransition(0,0);
                                    containerActivity.finish();
                                }
                            } else if (type == Constants.LOGIN_TYPE.QQ.getValue()) {
                                // The same fallback for QQ: start QQ authorisation when it is
                                // installed and no session is valid, otherwise reset to -1 and
                                // relaunch. For other types a rejected token ends here with the
                                // dialog already dismissed.
                                if (mTencent.isQQInstalled( containerActivity)) {
                                    if (!mTencent.isSessionValid()) {
                                        mTencent.login( containerActivity, "get_simple_userinfo", mUiListener);
                                    }
                                } else {
                                    UserManager.instance().getLoginType();
                                    UserManager. instance().setLoginType(-1);
                                    Intent intent = new Intent();
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("FUNCTION_CODE", 1);
                                    intent.putExtras(bundle);
                                    intent.setClass( containerActivity, ContainerActivity.class);
                                    containerActivity.startActivity(intent);
                                    containerActivity.overridePendingTransition(0,0);
                                    containerActivity.finish();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        dialog.dismiss();
                        loginFail(code, msg);
                    }
                });
                // Returning here means the Weibo and QQ result forwarding below is skipped for
                // this result code.
                return;
            } else {
                if (type == Constants.LOGIN_TYPE.WECHAT.getValue()) {
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    YoFiSdkImp.instance().wxApi.sendReq(req);
                    return;
                } else if (type == Constants.LOGIN_TYPE.QQ.getValue()) {
                    qqLogin(UserManager.instance().getToken());
                    return;
                }
            }
        }

        // Reached for every result code except the 1801 cases that return above. The Weibo handler
        // sees the result only if one has been set.
        if (null != mSsoHandler) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, intent);
        }

        if (mUiListener != null) {
            // Hands each result that reaches this point to the QQ SDK, which delivers a QQ
            // authorisation reply to mUiListener. That is how onComplete, and then qqLogin, get
            // called.
            Tencent.onActivityResultData(requestCode, resultCode, intent, mUiListener);
        }
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestory() {
        // Pairs with the registerReceiver call in the constructor.
        containerActivity.unregisterReceiver(receiver);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Touch and key events are returned unhandled, leaving them to the activity.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Returns true for every back press, so the answer does not depend on the state of this
        // view.
        return true;
    }

    /**
     * Receives QQ authorisation results. On completion it reads "access_token" from the reply and
     * starts qqLogin with it. Errors show the SDK's message, and a cancel does nothing, so the
     * form stays as it was.
     */
    private class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
            // The response is cast to JSONObject. If the cast works but "access_token" is missing,
            // the JSONException is logged and no login starts.
            JSONObject obj = (JSONObject)response;
            try{
                String token = obj.getString("access_token");
                qqLogin(token);
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(UiError uiError) {
            ToastUtils.show(containerActivity, uiError.errorMessage);
        }

        @Override
        public void onCancel() {

        }
    }

    /**
     * Backs the saved-account dropdown from the list captured in the constructor. Only getCount
     * and getView carry data; getItem returns null and getItemId returns 0, which is why the click
     * listener reads the list itself.
     */
    private  class AccountBaseAdapter extends BaseAdapter {
        private Context context;
        private List<UserInfo> data;
        private LayoutInflater inflater = null;

        public AccountBaseAdapter(Context context, List<UserInfo> data){
            this.context = context;
            this.data = data;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertview, ViewGroup viewGroup) {
            final ListItem item;
            // Row views are recycled: a new row is inflated from the yofi_account layout only when
            // none is passed in, and its TextView is kept in a ListItem tag so recycled rows skip
            // findViewById.
            if(null == convertview) {
                convertview = inflater.inflate(containerActivity.getResources().getIdentifier("yofi_account", "layout", containerActivity.getPackageName()),null);
                item = new ListItem();
                item.info = (TextView)convertview.findViewById(context.getResources().getIdentifier("accountinfo", "id", context.getPackageName()));
                convertview.setTag(item);
            } else {
                item = (ListItem)convertview.getTag();
            }

            UserInfo info = data.get(position);
            // Each row reads the "account" string, then the 1-based position, ": " and the user
            // name. With the string "A" and user01 at position 0, the row shows "A1: user01".
            String account = context.getResources().getString(context.getResources().getIdentifier("account", "string", context.getPackageName()));
            account = account + (position + 1);
            account = account + ": ";
            account = account + info.getUsername();
            item.info.setText(account);
            return convertview;
        }

        /**
         * 功能描述： 元素类
         */
        public final class ListItem {
            /**
             * Holder for a row's text view, stored as the row's tag.
             */
            public TextView info;
        }
    }


    /**
     * Turns WeChat auth broadcasts into server logins. Each code is handled at most once, and a
     * null or empty code is ignored.
     */
    class WeChatBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String code = intent.getStringExtra("code");
            if (code == null)
                return;
            if (code.length() == 0)
                return;
            if (codeSet.contains(code)) {
                return;
            }

            // The code is recorded before wechatLogin starts, so a repeated broadcast that arrives
            // while the request is still running is ignored as well.
            codeSet.add(code);
            wechatLogin(context, code);
        }
    }

}
