/*
 * Walks the SDK's login screens from the page's login bridge call and reads the outcome from the
 * "javascript:cb(...)" URLs the game's web view loads. A failed login answers cb(1), and a success
 * answers cb(0,{...}) with an access token. The tests cover phone login and its input checks, the
 * saved-account screen (function code 18) that logs in after a countdown, tourist accounts, and
 * registration by SMS code followed by the real-name check (12). They also cover the password
 * reset screen (6). Small Callables feed waitUntil, which polls screen state while the main looper
 * runs.
 */
package com.talneto.mlbbgl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.brinefen.sdk.imp.middle.data.UserInfo;
import com.brinefen.sdk.imp.middle.dialog.FloatDialog;
import com.brinefen.sdk.imp.middle.manager.UserManager;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestSupport {

    @Test
    public void phoneLoginAnswersTheGameAndTheSavedAccountLogsInByItself() throws Exception {
        adultAccount("13800000001", "abc123");
        startGame();
        pageLogin();
        Activity login = openNext();

        // An empty form is rejected on the device: it shows a toast and sends no login request.
        click(login, "btn_login");
        assertEquals(string(R.string.yofi_no_account), latestToast());
        assertEquals(0, server.hits("/sdk/api/v1/player/login"));

        type(login, "edit_user", "13800000001");
        type(login, "edit_pwd", "abc124");
        click(login, "btn_login");
        // A wrong password reaches the server and answers the page with cb(1) plus the server's
        // error toast.
        assertEquals("javascript:cb(1)", waitForAnswer("javascript:cb("));
        assertEquals("账号或密码错误", latestToast());

        type(login, "edit_pwd", "abc123");
        click(login, "btn_login");
        JSONObject answer = loginAnswer(waitForAnswer("javascript:cb("));
        assertEquals(server.tokenOf("13800000001"), answer.getString("accessToken"));
        // The welcome toast masks the phone number: 13800000001 keeps its first three and last
        // four digits and becomes 138****0001.
        assertEquals("欢迎回来，138****0001", latestToast());
        UserInfo saved = UserManager.instance().getUserInfoList().get(0);
        assertEquals("13800000001", saved.getUsername());
        assertEquals("abc123", saved.getPassword());
        Dialog floatButton = ShadowDialog.getLatestDialog();
        assertTrue(floatButton instanceof FloatDialog && floatButton.isShowing());
        assertTrue(login.isFinishing());

        // The next login offers the saved account (18) and logs in with it after its countdown.
        pageLogin();
        Activity login2 = openNext();
        Activity loging = openNext();
        assertEquals(18, loging.getIntent().getIntExtra("FUNCTION_CODE", 0));
        waitUntil(finished(loging));
        deliverResult(login2, loging);
        loginAnswer(waitForAnswer("javascript:cb("));
        // Two logins on the server: the form login and the saved-account one.
        assertEquals(2, server.account("13800000001").logins);
    }

    @Test
    public void touristAccountIsMadeOnceAndReused() throws Exception {
        startGame();
        pageLogin();
        click(openNext(), "btn_visitor_login");
        loginAnswer(waitForAnswer("javascript:cb("));
        String tourist = UserManager.instance().getTouristUser();
        // A tourist account has userType 0 on the server, and isTourist answers cb(0,1).
        assertEquals(0, server.account(tourist).userType);
        game.isTourist("{\"callback\":\"cb\"}");
        assertEquals("javascript:cb(0,1)", waitForAnswer("javascript:cb("));

        pageLogin();
        Activity login = openNext();
        Activity loging = openNext();
        waitUntil(finished(loging));
        deliverResult(login, loging);
        loginAnswer(waitForAnswer("javascript:cb("));
        // The second login reuses the stored tourist account instead of creating another.
        assertEquals(tourist, UserManager.instance().getTouristUser());
        assertEquals(2, server.account(tourist).logins);
    }

    @Test
    public void registrationChecksItsFieldsShowsTheTextsAndOpensTheRealNameCheck() throws Exception {
        startGame();
        pageLogin();
        Activity login = openNext();
        assertShownPasswordIsText(login);
        click(login, "btn_register");
        Activity register = openNext();
        assertEquals(2, register.getIntent().getIntExtra("FUNCTION_CODE", 0));
        assertShownPasswordIsText(register);

        // Each row holds the phone, code, password and the expected toast. For example, the
        // 10-digit "1390000000" fails on length and "abcdefg" fails with the password hint.
        String[][] checks = {
                {"", "", "", string(R.string.yofi_no_account)},
                {"1390000000", "123456", "abc123", string(R.string.yofi_account_length_too_short)},
                {"13900000002", "", "abc123", string(R.string.yofi_no_verifycode)},
                {"13900000002", "123456", "", string(R.string.yofi_no_password)},
                {"13900000002", "123456", "ab12", string(R.string.yofi_password_length_too_short)},
                {"13900000002", "123456", "abcdefg", string(R.string.login_password_hint)}};
        for (String[] check : checks) {
            type(register, "edit_user", check[0]);
            type(register, "edit_verify", check[1]);
            type(register, "edit_pwd", check[2]);
            click(register, "btn_register");
            idle();
            assertEquals(check[3], latestToast());
        }
        // None of the rejected forms produced a register request.
        assertEquals(0, server.hits("/sdk/api/v1/player/register"));

        click(register, "btn_profile");
        Activity profile = openNext();
        assertEquals(string(R.string.profile_user_title), textOf(profile, "tv_title"));
        assertEquals(string(R.string.profile_user_content), textOf(profile, "tv_content"));
        click(profile, "btn_back");
        assertTrue(profile.isFinishing());
        click(register, "btn_private_profile");
        profile = openNext();
        assertEquals(string(R.string.profile_private_title), textOf(profile, "tv_title"));
        assertEquals(string(R.string.profile_private_content), textOf(profile, "tv_content"));

        click(register, "btn_verify");
        // The SMS code is read back from the server under the +86-prefixed number.
        waitUntil(codeSent(register));
        type(register, "edit_verify", server.lastSmsCode("+8613900000002"));
        type(register, "edit_pwd", "abc123");
        click(register, "btn_register");
        waitUntil(finished(register));
        assertNotNull(server.account("13900000002"));
        // The register screen finishes with result code 2, the same as its function code.
        assertEquals(2, shadowOf(register).getResultCode());

        // The real-name check (12) finishes this login: it is started with the new account's token.
        Activity realName = openNext();
        Intent identify = realName.getIntent();
        assertEquals(12, identify.getIntExtra("FUNCTION_CODE", 0));
        assertTrue(identify.getBooleanExtra("DIRECT_LOGIN", false));
        assertFalse(identify.getBooleanExtra("SHOW_BACK", true));
        assertEquals(server.tokenOf("13900000002"), identify.getStringExtra("ACCESS_TOKEN"));
        // Once the register result is delivered, the login screen finishes, and the real-name
        // screen completes the login.
        deliverResult(login, register);
        assertTrue(login.isFinishing());
        type(realName, "edit_name", "李四");
        // idNumber appends the computed check digit, so the ID passes the form's format check.
        type(realName, "edit_id_card", idNumber("11010519900307001"));
        click(realName, "btn_submit");
        String answer = waitForAnswer("javascript:cb(");
        assertTrue(answer, answer.contains("\"userId\":\"" + server.account("13900000002").userId + "\""));
    }

    @Test
    public void forgottenPasswordIsResetBySmsCode() throws Exception {
        adultAccount("13800000003", "old123");
        loginAnswer(loginWithPhone("13800000003", "old123"));

        // The saved account's screen (18) leads back to the form by btn_switch.
        pageLogin();
        Activity login = openNext();
        Activity loging = openNext();
        // btn_switch leaves the saved-account screen. After its result, the login form is shown
        // again.
        click(loging, "btn_switch");
        deliverResult(login, loging);
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout_main).getVisibility());

        click(login, "btn_forget");
        Activity forget = openNext();
        assertEquals(6, forget.getIntent().getIntExtra("FUNCTION_CODE", 0));
        // The login screen hides itself while the reset screen is up and shows itself again on the
        // reset screen's result (6), even after back.
        assertFalse(shownByClient(login));
        forget.onBackPressed();
        assertTrue(forget.isFinishing());
        assertEquals(6, shadowOf(forget).getResultCode());
        deliverResult(login, forget);
        assertTrue(shownByClient(login));

        click(login, "btn_forget");
        forget = openNext();
        type(forget, "edit_user", "13800000003");
        click(forget, "btn_verify");
        waitUntil(codeSent(forget));
        type(forget, "edit_verify", server.lastSmsCode("+8613800000003"));
        type(forget, "edit_pwd", "new456");
        click(forget, "btn_ok");
        waitUntil(finished(forget));
        assertEquals(6, shadowOf(forget).getResultCode());
        assertEquals(string(R.string.forget_password_success), latestToast());
        // A successful reset updates both the current password and the saved account's copy.
        assertEquals("new456", UserManager.instance().getPassword());
        assertEquals("new456", UserManager.instance().getUserInfoList().get(0).getPassword());
        deliverResult(login, forget);

        // The old password now fails with cb(1), and the new one succeeds.
        type(login, "edit_pwd", "old123");
        click(login, "btn_login");
        assertEquals("javascript:cb(1)", waitForAnswer("javascript:cb("));
        type(login, "edit_pwd", "new456");
        click(login, "btn_login");
        loginAnswer(waitForAnswer("javascript:cb("));
    }

    /** The data of a successful login answer "javascript:cb(0,{...})". */
    private static JSONObject loginAnswer(String answer) throws Exception {
        // For example, "javascript:cb(0,{"accessToken":"t"})" yields {"accessToken":"t"}. The
        // prefix and the closing parenthesis are cut off, and the token must be non-empty.
        assertTrue(answer, answer.startsWith("javascript:cb(0,{") && answer.endsWith(")"));
        JSONObject data = new JSONObject(answer.substring("javascript:cb(0,".length(), answer.length() - 1));
        assertTrue(data.getString("accessToken").length() > 0);
        return data;
    }

    /** What the screen last asked for with setVisible. */
    private static boolean shownByClient(Activity activity) {
        // Reads Activity's private mVisibleFromClient field by reflection, because there is no
        // public getter for it.
        return ReflectionHelpers.<Boolean>getField(activity, "mVisibleFromClient");
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static Callable<Boolean> finished(final Activity activity) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    /** The code request was answered: the screen's code button counts down, disabled. */
    private static Callable<Boolean> codeSent(final Activity activity) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The code button turns disabled once the code request was answered and its
                // countdown starts.
                return !activity.findViewById(R.id.btn_verify).isEnabled();
            }
        };
    }

    /** The eye button shows and hides the password in a field that stays a text field. */
    private static void assertShownPasswordIsText(Activity screen) {
        EditText password = (EditText) screen.findViewById(R.id.edit_pwd);
        // Two taps cover both states (shown and hidden). The masked input class stays
        // TYPE_CLASS_TEXT each time.
        for (int tap = 0; tap < 2; tap++) {
            click(screen, "btn_password_visible");
            assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType() & InputType.TYPE_MASK_CLASS);
        }
    }
}
