/*
 * Walks the player's path through the user centre, the screen with function code 8 that the float
 * button or the page opens, and through each screen it opens: phone binding, password change,
 * real-name check, customer service and account switch. Every screen is a container activity told
 * apart by getFunctionCode. The tests open each started intent with openNext, type into and click
 * views found by resource name, and pass a finished child's result back to the centre with
 * deliver. The test server keeps accounts, tokens and SMS codes, so each step checks both the
 * toast or screen the player sees and the account the server holds.
 */
package com.talneto.mlbbgl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.brinefen.sdk.IFlashCallback;
import com.brinefen.sdk.OnLoginCallback;
import com.brinefen.sdk.YoFiSDK;
import com.brinefen.sdk.activity.ContainerActivity;
import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.dialog.FloatDialog;
import com.brinefen.sdk.imp.middle.manager.LittleApiImp;
import com.brinefen.sdk.imp.middle.manager.UserManager;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.SdkServer;

/** The user centre (float button, FUNCTION_CODE 8) and the screens it opens, as the player uses them. */
@RunWith(RobolectricTestRunner.class)
public class UserCentreTest extends AppTestSupport {
    static final String PHONE = "13800138000";
    static final String PW = "abc123";
    /**
     * The number a tourist binds in touristBindsAPhone.
     */
    static final String NEW_PHONE = "13900139000";

    @Test
    public void floatButtonOpensTheCentreAndGoesWithCode5OrLogout() throws Exception {
        adultAccount(PHONE, PW);
        loginWithPhone(PHONE, PW);
        // A successful login shows the float button over the game.
        assertTrue(floatButton().isShowing());

        floatButton().findViewById(id("yofi_float_btn")).performClick();
        ContainerActivity centre = openNext();
        assertEquals(8, centre.getFunctionCode());
        // The centre shows the account's nickname, the manifest channel 1001 and the SDK version.
        assertEquals("用户名:" + server.account(PHONE).nickname, textOf(centre, "txt_user"));
        assertEquals("渠道号:1001", textOf(centre, "text_channel_id"));
        assertEquals("Version:1.0.23", textOf(centre, "text_version"));
        // A phone account has a password: its bind screen asks for none.
        click(centre, "btn_phone");
        assertEquals(View.GONE, openNext().findViewById(id("edit_pwd")).getVisibility());

        // The page can open the same centre; its intent carries the token the server issued at
        // login.
        game.showUserCenter("{}");
        Intent intent = nextStarted();
        assertEquals(8, intent.getIntExtra("FUNCTION_CODE", 0));
        assertEquals(server.tokenOf(PHONE), intent.getStringExtra("ACCESS_TOKEN"));

        // Through the SDK's execute entry, code 5 hides the float button and code 4 shows it
        // again.
        execute(5);
        assertFalse(floatButton().isShowing());
        execute(4);
        assertTrue(floatButton().isShowing());
        // A logout from the page hides the float button as well.
        game.logout("{\"callback\":\"cb\"}");
        waitForAnswer("javascript:cb(4)");
        assertFalse(floatButton().isShowing());
    }

    @Test
    public void noFloatButtonWhenTheManifestSaysNot() throws Exception {
        // Sets the flag to 0 in the package info Robolectric serves, before the login that reads
        // it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData.putString("YOFI_SHOW_FLOAT_BUTTON", "0");
        adultAccount(PHONE, PW);
        assertTrue(loginWithPhone(PHONE, PW).startsWith("javascript:cb(0,"));
        // Login still succeeds, but no float dialog is shown.
        assertNull(floatButton());
    }

    @Test
    public void touristBindsAPhone() throws Exception {
        ContainerActivity centre = touristCentre();
        // The tourist user name finds this account on the server once it has a phone.
        String tourist = UserManager.instance().getTouristUser();

        // No phone yet: change password asks to bind one first; back from there shows the centre.
        click(centre, "btn_pass");
        assertEquals(string("bind_phone_first"), latestToast());
        ContainerActivity bind = openNext();
        assertEquals(9, bind.getFunctionCode());
        // Opening bind hides the centre; when bind ends with result 9, the centre is shown again.
        assertFalse(visible(centre));
        click(bind, "btn_back");
        deliver(centre, bind, 9);
        assertTrue(visible(centre));

        click(centre, "btn_phone");
        // Built by hand rather than with openNext, so that this test can destroy the controller at
        // the end.
        ActivityController<ContainerActivity> controller = Robolectric.buildActivity(ContainerActivity.class, nextStarted()).setup();
        bind = controller.get();
        // A tourist has no password yet, so this bind screen shows the password field.
        assertEquals(View.VISIBLE, bind.findViewById(id("edit_pwd")).getVisibility());
        // Each row is user, code, password and the name of the expected toast string; each row
        // gets past the checks of the rows above it: no account, a 7-digit number, no code, no
        // password, a 4-character password, and abcdefg, which is still refused with the password
        // hint.
        String[][] checks = {
                {"", "", "", "yofi_no_account"},
                {"1390013", "", "", "yofi_account_length_too_short"},
                {NEW_PHONE, "", "", "yofi_no_verifycode"},
                {NEW_PHONE, "123456", "", "yofi_no_password"},
                {NEW_PHONE, "123456", "ab12", "yofi_password_length_too_short"},
                {NEW_PHONE, "123456", "abcdefg", "login_password_hint"}};
        for (String[] check : checks) {
            type(bind, "edit_user", check[0]);
            type(bind, "edit_verify", check[1]);
            type(bind, "edit_pwd", check[2]);
            click(bind, "btn_ok");
            // idle runs the queued main-thread work, so the toast is shown before it is read.
            idle();
            assertEquals(check[3], string(check[3]), latestToast());
        }
        // Every field now passes the local checks, but 123456 was never sent by the server, so the
        // server refuses it.
        type(bind, "edit_pwd", PW);
        click(bind, "btn_ok");
        waitForToast("验证码错误");

        // Asks for a real code; the server keeps it under the number with +86 in front.
        click(bind, "btn_verify");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.lastSmsCode("+86" + NEW_PHONE) != null;
            }
        });
        type(bind, "edit_verify", server.lastSmsCode("+86" + NEW_PHONE));
        click(bind, "btn_ok");
        waitUntilFinishing(bind);
        // The server stores the number with +86 and the password as its MD5 hex digest; the SDK
        // keeps the prefixed phone too.
        assertEquals("+86" + NEW_PHONE, server.account(tourist).phone);
        assertEquals(md5(PW), server.account(tourist).password);
        assertEquals("+86" + NEW_PHONE, YoFiSdkImp.instance().getPhone());
        deliver(centre, bind, 9);
        assertTrue(visible(centre));
        // Destroys the bind screen this test built itself.
        controller.destroy();

        game.getPhoneNum("{\"callback\":\"cb\"}");
        // getPhoneNum answers the page with the success code followed by the bound number.
        assertEquals("javascript:cb(0,+86" + NEW_PHONE + ")", waitForAnswer("javascript:cb("));
    }

    @Test
    public void changePasswordChecksChangesAndAnUnknownTokenLogsOut() throws Exception {
        adultAccount(PHONE, PW);
        loginWithPhone(PHONE, PW);
        ContainerActivity centre = openCentre();
        click(centre, "btn_pass");
        ContainerActivity modify = openNext();
        assertEquals(13, modify.getFunctionCode());
        // Each row passes the checks of the rows above it and stops at its named toast: empty old
        // password, wrong old password, empty new password, too short, refused by the password
        // hint, new equal to old, then a repeat that does not match.
        String[][] checks = {
                {"", "", "", "old_password_empty"},
                {"abc124", "", "", "old_password_error"},
                {PW, "", "", "new_password_empty"},
                {PW, "ab12", "", "yofi_password_length_too_short"},
                {PW, "abcdefg", "", "login_password_hint"},
                {PW, PW, PW, "new_password_equal_old_password"},
                {PW, "xyz789", "xyz780", "renew_password_not_equal_new_password"}};
        for (String[] check : checks) {
            changePassword(modify, check[0], check[1], check[2]);
            idle();
            assertEquals(check[3], string(check[3]), latestToast());
        }
        // A valid change: the server then stores the MD5 of xyz789, and UserManager holds the
        // plain text.
        changePassword(modify, PW, "xyz789", "xyz789");
        waitUntilFinishing(modify);
        assertEquals(md5("xyz789"), server.account(PHONE).password);
        assertEquals("xyz789", UserManager.instance().getPassword());
        deliver(centre, modify, 13);
        assertTrue(visible(centre));

        // The server forgets the token (a logout elsewhere) while the player changes the password.
        final List<String> logouts = new ArrayList<String>();
        // Wraps the page's callback to record logouts while still passing every call on.
        final OnLoginCallback page = YoFiSdkImp.instance().getLoginCallback();
        YoFiSdkImp.instance().setLoginCallback(new OnLoginCallback() {
            @Override
            public void onLoginSuccess(String result) {
                page.onLoginSuccess(result);
            }

            @Override
            public void onLoginFailed(int code) {
                page.onLoginFailed(code);
            }

            @Override
            public void onLogoutSuccess(String result) {
                logouts.add(result);
                page.onLogoutSuccess(result);
            }
        });
        click(centre, "btn_pass");
        modify = openNext();
        final boolean[] loggedOut = new boolean[1];
        // Ends the token on the server directly, and waits for its answer so the change below
        // meets a token the server no longer knows.
        LittleApiImp.logout(server.tokenOf(PHONE), new IFlashCallback() {
            @Override
            public void onSuccess(String result) {
                loggedOut[0] = true;
            }

            @Override
            public void onFailed(int errorCode) {
            }
        });
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loggedOut[0];
            }
        });
        // The change meets the ended token: a toast shows, the page gets logout code 4 with type
        // 2, and the stored password stays xyz789.
        changePassword(modify, "xyz789", "abc789", "abc789");
        waitForToast(string("addiction_alert_16"));
        assertEquals("javascript:cb(4)", waitForAnswer("javascript:cb("));
        assertEquals(1, logouts.size());
        assertEquals("2", new org.json.JSONObject(logouts.get(0)).getString("type"));
        assertEquals(md5("xyz789"), server.account(PHONE).password);
    }

    @Test
    public void realNameCheckFromTheCentre() throws Exception {
        ContainerActivity centre = touristCentre();
        click(centre, "btn_real");
        ContainerActivity identify = openNext();
        assertEquals(12, identify.getFunctionCode());
        // Opened from the centre, the check is not a direct login, so DIRECT_LOGIN is false.
        assertFalse(identify.getIntent().getBooleanExtra("DIRECT_LOGIN", true));
        type(identify, "edit_name", "李四");
        type(identify, "edit_id_card", "110101199003071233");
        click(identify, "btn_submit");
        waitUntilFinishing(identify);
        SdkServer.Account account = server.account(UserManager.instance().getTouristUser());
        assertTrue(account.authenticated);
        assertEquals("李四", account.name);
        // Both the server account and UserManager now record the check.
        assertTrue(UserManager.instance().isAuthened());
        deliver(centre, identify, 12);
        assertTrue(visible(centre));

        // A second try only shows the already-identified toast and starts no screen.
        click(centre, "btn_real");
        assertEquals(string("identited"), latestToast());
        assertNull(nextStarted());
    }

    @Test
    public void customerServiceDetailsFromTheCentre() throws Exception {
        // Set before the screen opens; the four texts should appear in the four text views in this
        // order.
        server.setContact("客服在线", "QQ：123456", "电话：400-111", "微信：yofi");
        adultAccount(PHONE, PW);
        loginWithPhone(PHONE, PW);
        ContainerActivity centre = openCentre();
        click(centre, "btn_service");
        final ContainerActivity contact = openNext();
        assertEquals(16, contact.getFunctionCode());
        // The image is set after the screen opens, so the test waits for it before reading the
        // texts.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) contact.findViewById(id("img_code"))).getDrawable() != null;
            }
        });
        assertEquals("客服在线", textOf(contact, "content"));
        assertEquals("QQ：123456", textOf(contact, "contact_textview1"));
        assertEquals("电话：400-111", textOf(contact, "contact_textview2"));
        assertEquals("微信：yofi", textOf(contact, "contact_textview3"));
        click(contact, "btn_back");
        deliver(centre, contact, 16);
        assertTrue(visible(centre));
    }

    @Test
    public void switchAccountLogsOutAndTheNextLoginShowsTheForm() throws Exception {
        adultAccount(PHONE, PW);
        loginWithPhone(PHONE, PW);
        ContainerActivity centre = openCentre();
        click(centre, "btn_switch");
        ContainerActivity confirm = openNext();
        assertEquals(10, confirm.getFunctionCode());
        // Cancel ends the confirm screen with RESULT_CANCELED, and the centre stays open.
        click(confirm, "btn_cancel");
        assertTrue(confirm.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(confirm).getResultCode());
        deliverResult(centre, confirm);
        assertFalse(centre.isFinishing());

        click(centre, "btn_switch");
        confirm = openNext();
        // OK logs out: the page gets code 4, the float button hides, the server drops the token,
        // and result 10 closes the centre.
        click(confirm, "btn_ok");
        assertEquals("javascript:cb(4)", waitForAnswer("javascript:cb("));
        assertFalse(floatButton().isShowing());
        assertNull(server.tokenOf(PHONE));
        deliver(centre, confirm, 10);
        assertTrue(centre.isFinishing());

        // The next login shows the full form with layout_main visible and starts no further
        // screen.
        pageLogin();
        Activity login = openNext();
        assertEquals(View.VISIBLE, login.findViewById(id("layout_main")).getVisibility());
        assertNull(nextStarted());
    }

    // ------------------------------------------------------------------ steps

    /** A tourist login from the login form, then the page's showUserCenter. */
    private ContainerActivity touristCentre() throws Exception {
        // Starts the game, logs in as a tourist from the login form, then opens the centre from
        // the page.
        startGame();
        pageLogin();
        Activity login = openNext();
        click(login, "btn_visitor_login");
        assertTrue(waitForAnswer("javascript:cb(").startsWith("javascript:cb(0,"));
        return openCentre();
    }

    private ContainerActivity openCentre() {
        game.showUserCenter("{}");
        ContainerActivity centre = openNext();
        assertEquals(8, centre.getFunctionCode());
        // Android's ActivityThread sets this when it shows a resumed activity; Robolectric does
        // not, and without it setVisible leaves the window as it is.
        ReflectionHelpers.setField(centre, "mVisibleFromServer", true);
        return centre;
    }

    /**
     * Builds the bundle that the SDK's execute entry reads: function code, current token and
     * gravity 7.
     */
    private void execute(int functionCode) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("FUNCTION_CODE", functionCode);
        bundle.putString("ACCESS_TOKEN", YoFiSdkImp.instance().getAccessToken());
        bundle.putInt("GRAVITY", 7);
        intent.putExtras(bundle);
        YoFiSDK.execute(game, intent, new IFlashCallback() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onFailed(int errorCode) {
            }
        });
        // The callback ignores the result; idle lets the main thread apply the visibility change
        // before the caller checks it.
        idle();
    }

    /** The float button last shown over the game, or null. */
    private static FloatDialog floatButton() {
        // The loop does not stop at the first match, so a later FloatDialog in the shown list
        // replaces an earlier one.
        FloatDialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof FloatDialog) {
                found = (FloatDialog) dialog;
            }
        }
        return found;
    }

    /**
     * Fills the old, new and repeated password in that order, then submits.
     */
    private static void changePassword(Activity modify, String old, String password, String again) {
        type(modify, "edit_old_pass", old);
        type(modify, "edit_new_pass", password);
        type(modify, "edit_renew_pass", again);
        click(modify, "btn_ok");
    }

    /** The child ended with this result; the screen that opened it gets it. */
    private void deliver(Activity parent, Activity child, int resultCode) {
        // Checks that the child is finishing with the expected code before deliverResult passes it
        // to the parent.
        assertTrue(child.isFinishing());
        assertEquals(resultCode, shadowOf(child).getResultCode());
        deliverResult(parent, child);
    }

    /**
     * Screens finish after a server answer, so this polls instead of checking once.
     */
    private void waitUntilFinishing(final Activity activity) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    private void waitForToast(final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(latestToast());
            }
        });
    }

    /**
     * Activity.setVisible changes the decor view's visibility, so this reads whether a screen hid
     * itself.
     */
    private static boolean visible(Activity activity) {
        return activity.getWindow().getDecorView().getVisibility() == View.VISIBLE;
    }

    /**
     * Resolves ids and strings by name in the application's package at run time.
     */
    private static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
    }

    private static String string(String name) {
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        return res.getString(res.getIdentifier(name, "string", RuntimeEnvironment.getApplication().getPackageName()));
    }

    /**
     * %032x keeps the leading zeros that BigInteger drops, giving 32 lowercase hex digits to
     * compare with the server's stored password.
     */
    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
