package com.talneto.mlbbgl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brinefen.sdk.activity.ContainerActivity;
import com.brinefen.sdk.imp.middle.dialog.FloatDialog;
import com.brinefen.sdk.imp.middle.manager.UserManager;
import com.talneto.mlbbgl.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import standin.SdkServer;

/** Real-name check (12), anti-addiction notice (15), WeChat/QQ sign-in and the bridge's user values. */
@RunWith(RobolectricTestRunner.class)
public class RealNameTest extends AppTestSupport {

    @Test
    public void uncheckedAccountFinishesItsLoginOnTheRealNameScreen() throws Exception {
        server.addPhoneAccount("13800000001", "abc123");
        Activity login = sendPhoneLogin("13800000001", "abc123");
        Activity identify = awaitNext();
        // DIRECT_LOGIN true marks a check opened as part of login, and that check keeps its back
        // button.
        assertTrue(identify.getIntent().getBooleanExtra("DIRECT_LOGIN", false));
        assertEquals(View.VISIBLE, view(identify, "btn_back").getVisibility());

        type(identify, "edit_name", "李四");
        type(identify, "edit_id_card", "110105199003070010");
        click(identify, "btn_submit");
        // The 18 digits typed as they stand are refused with a toast: the screen stays open and
        // the page gets no answer. The accepted number is built by idNumber from a 17-digit body.
        waitUntil(() -> "身份证号码不正确".equals(latestToast()));
        assertFalse(identify.isFinishing());
        assertTrue(noPageAnswer());

        type(identify, "edit_id_card", idNumber("11010519900307001"));
        click(identify, "btn_submit");
        String answer = waitForAnswer("javascript:cb(");
        SdkServer.Account account = server.account("13800000001");
        assertTrue(account.authenticated);
        // The login answer arrives only once the check passes. It carries authened true, the age
        // the server holds and the userId.
        assertTrue(answer, answer.startsWith("javascript:cb(0,") && answer.contains("\"authened\":true")
                && answer.contains("\"age\":" + account.age) && answer.contains("\"userId\":\"" + account.userId + "\""));
        // A direct-login check ends with 1201 and shows the float button. Delivering that result
        // finishes the login screen.
        assertEquals(1201, shadowOf(identify).getResultCode());
        assertTrue(ShadowDialog.getLatestDialog() instanceof FloatDialog && ShadowDialog.getLatestDialog().isShowing());
        deliverResult(login, identify);
        assertTrue(login.isFinishing());

        game.getPhoneNum("{\"callback\":\"cb\"}");
        // The stored number is answered with a +86 prefix. For this phone account, isTourist
        // answers 0 and the version answers 1.0.
        assertEquals("javascript:cb(0,+8613800000001)", waitForAnswer("javascript:cb("));
        game.getAge("{\"callback\":\"cb\"}");
        assertEquals("javascript:cb(0," + account.age + ")", waitForAnswer("javascript:cb("));
        game.isTourist("{\"callback\":\"cb\"}");
        assertEquals("javascript:cb(0,0)", waitForAnswer("javascript:cb("));
        game.getVersion("{\"callback\":\"cb\"}");
        assertEquals("javascript:cb(0,1.0)", waitForAnswer("javascript:cb("));
    }

    @Test
    public void realNameFromTheUserCentreEndsWith12() throws Exception {
        startGame();
        pageLogin();
        Activity login = openNext();
        click(login, "btn_visitor_login");
        waitForAnswer("javascript:cb(0,");
        game.showUserCenter("{}");
        Activity centre = openNext();
        click(centre, "btn_real");
        Activity identify = openNext();
        // Backing out of a check opened from the user centre also returns 12.
        click(identify, "btn_back");
        assertEquals(12, shadowOf(identify).getResultCode());
        deliverResult(centre, identify);

        click(centre, "btn_real");
        identify = openNext();
        type(identify, "edit_name", "王五");
        type(identify, "edit_id_card", idNumber("11010520100101001"));
        click(identify, "btn_submit");
        // A passed check also returns 12. Both the server account and UserManager now hold the
        // authentication and the same age, and the page gets nothing because its login was
        // answered earlier.
        waitUntil(identify::isFinishing);
        assertEquals(12, shadowOf(identify).getResultCode());
        SdkServer.Account account = server.account(UserManager.instance().getTouristUser());
        assertTrue(account.authenticated && UserManager.instance().isAuthened());
        assertEquals(account.age, UserManager.instance().getAge());
        assertTrue(noPageAnswer());

        // SHOW_BACK false (as after registration): no back button, and back does nothing
        Intent intent = new Intent(game, ContainerActivity.class);
        intent.putExtra("FUNCTION_CODE", 12);
        intent.putExtra("SHOW_BACK", false);
        intent.putExtra("DIRECT_LOGIN", false);
        Activity noBack = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        assertEquals(View.GONE, view(noBack, "btn_back").getVisibility());
        noBack.onBackPressed();
        assertFalse(noBack.isFinishing());
    }

    @Test
    public void realNameDuringLoginKeepsTheAgeRules() throws Exception {
        server.addPhoneAccount("13800000005", "abc123");
        server.addPhoneAccount("13800000006", "abc123");
        // The server clock is fixed to a morning hour, so the time-of-day rule does not apply
        // here.
        server.setClock(shanghai(2024, 6, 1, 10));
        Activity login = sendPhoneLogin("13800000005", "abc123");
        Activity identify = awaitNext();
        type(identify, "edit_name", "赵六");
        type(identify, "edit_id_card", idNumber("11010520180101001"));
        click(identify, "btn_submit");
        // This identity makes the check start the notice with addiction_alert_6. The check still
        // returns 12, and the page stays unanswered.
        Activity notice = awaitNext();
        assertEquals(string("addiction_alert_6"), textOf(notice, "content"));
        assertEquals(12, shadowOf(identify).getResultCode());
        assertTrue(noPageAnswer());
        deliverResult(login, identify);

        type(login, "edit_user", "13800000006");
        click(login, "btn_login");
        identify = awaitNext();
        type(identify, "edit_name", "钱七");
        type(identify, "edit_id_card", idNumber("11010520090101002"));
        click(identify, "btn_submit");
        // The second account's check yields age 15. After 91 minutes of looper time, the next
        // automatic login meets notice alert_9.
        assertTrue(waitForAnswer("javascript:cb(").contains("\"age\":15"));
        idleFor(Duration.ofMinutes(91));
        relogin();
        assertEquals(string("addiction_alert_9"), textOf(awaitNext(), "content"));
    }

    @Test
    public void refusedMinorsAndUnderEightsSeeTheNotice() throws Exception {
        SdkServer.Account kid = adultAccount("13800000002", "abc123");
        kid.age = 7;
        kid.idCard = idNumber("11010520170101001");
        server.setClock(shanghai(2024, 6, 1, 10));
        Activity login = sendPhoneLogin("13800000002", "abc123");
        // The login is answered 1 first, and then the server's toast and the notice appear.
        assertEquals("javascript:cb(1)", waitForAnswer("javascript:cb("));
        Activity notice = awaitNext();
        assertEquals("不向未满8周岁的用户提供游戏服务", latestToast());
        assertEquals(string("addiction_alert_6"), textOf(notice, "content"));
        click(notice, "btn_ok");
        assertEquals(15, shadowOf(notice).getResultCode());
        deliverResult(login, notice);

        kid.age = 15;
        // Moving the clock to the 23:00 hour makes the same login fail again, now as a
        // 15-year-old, with the night toast and alert_10.
        server.setClock(shanghai(2024, 6, 4, 23));
        click(login, "btn_login");
        assertEquals("javascript:cb(1)", waitForAnswer("javascript:cb("));
        notice = awaitNext();
        assertEquals("未成年人22点至次日8点不能登录", latestToast());
        assertEquals(string("addiction_alert_10"), textOf(notice, "content"));
    }

    @Test
    public void minorPastTheDaysOnlineTimeIsStoppedAtTheNextLogin() throws Exception {
        server.setClock(shanghai(2024, 6, 1, 10));
        SdkServer.Account kid = adultAccount("13800000003", "abc123");
        kid.age = 15;
        kid.idCard = idNumber("11010520090101001");
        assertTrue(loginWithPhone("13800000003", "abc123").startsWith("javascript:cb(0,"));
        idleFor(Duration.ofMinutes(91));
        Activity login = relogin();
        Activity notice = awaitNext();
        assertEquals(string("addiction_alert_9"), textOf(notice, "content"));
        click(notice, "btn_ok");
        deliverResult(login, notice);

        // a holiday that the server lists allows 3 h
        server.setHolidays(Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date())));
        click(login, "btn_login");
        assertTrue(waitForAnswer("javascript:cb(").startsWith("javascript:cb(0,"));
        idleFor(Duration.ofMinutes(90));
        relogin();
        assertEquals(string("addiction_alert_9"), textOf(awaitNext(), "content"));
    }

    @Test
    public void touristPastAnHourIsStoppedAtTheNextLogin() throws Exception {
        startGame();
        pageLogin();
        click(openNext(), "btn_visitor_login");
        waitForAnswer("javascript:cb(0,");
        // The tourist is 61 minutes in, just past the hour, and the next login shows alert_12.
        idleFor(Duration.ofMinutes(61));
        relogin();
        Activity notice = awaitNext();
        assertEquals(string("addiction_alert_12"), textOf(notice, "content"));
        click(notice, "btn_ok");
        assertEquals(15, shadowOf(notice).getResultCode());
    }

    @Test
    public void wechatAnswerLogsInAndMissingAppsAreToldApart() throws Exception {
        SdkServer.Account account = adultAccount("13800000004", "abc123");
        account.thirdKey = "wechat:wx-code-1";
        startGame();
        pageLogin();
        Activity login = openNext();
        click(login, "btn_wechat");
        // Neither app is installed under Robolectric, so each button only toasts its own message.
        assertEquals("未安装微信!", latestToast());
        click(login, "btn_qq");
        assertEquals("未安装QQ!", latestToast());

        // Android calls a receiver registered on an activity with that activity as its context
        // (LoginView.wechatLogin casts it); Robolectric passes the sender's ContextImpl. So the
        // test takes LoginView's receiver off Robolectric's list and hands it the broadcast itself.
        BroadcastReceiver receiver = null;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.intentFilter.hasAction("WECHAT_BROADCAST")) {
                receiver = wrapper.broadcastReceiver;
            }
        }
        login.unregisterReceiver(receiver);
        // WeChat's answer as WeChat sends it, fed through the SDK's own handleIntent
        Activity entry = Robolectric.buildActivity(WXEntryActivity.class, wechatAuthAnswer("wx-code-1")).setup().get();
        // WXEntryActivity finishes as soon as it has handled the answer.
        assertTrue(entry.isFinishing());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast sent is the one WXEntryActivity just sent, addressed to the app's own
        // package.
        Intent broadcast = sent.get(sent.size() - 1);
        assertEquals("WECHAT_BROADCAST", broadcast.getAction());
        assertEquals(login.getPackageName(), broadcast.getPackage());
        receiver.onReceive(login, broadcast);
        String answer = waitForAnswer("javascript:cb(");
        assertTrue(answer, answer.startsWith("javascript:cb(0,") && answer.contains("\"userId\":\"" + account.userId + "\""));
        // After sign-in, UserManager holds the code's value as its token.
        assertEquals("wx-code-1", UserManager.instance().getToken());
    }

    // ------------------------------------------------------------------ helpers

    /** The next started screen once the request that starts it has been answered. */
    private <T extends Activity> T awaitNext() throws Exception {
        // Peeking leaves the intent for openNext to take.
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return openNext();
    }

    /** The page logs out and in again; the saved account logs in by itself (LogingView). Returns the login screen. */
    private Activity relogin() throws Exception {
        game.logout("{\"callback\":\"cb\"}");
        // Logout answers 4. The login screen then opens, followed by the automatic-login screen.
        waitForAnswer("javascript:cb(4)");
        pageLogin();
        Activity login = openNext();
        Activity loging = openNext();
        // The automatic-login screen finishes by itself, and its result goes back to the login
        // screen, which is returned.
        waitUntil(loging::isFinishing);
        deliverResult(login, loging);
        return login;
    }

    /** An intent that WeChat would send: the SDK checks its token, package and checksum. */
    private static Intent wechatAuthAnswer(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        int sdkVersion = 638058496;
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token");
        extras.putString("_mmessage_appPackage", "com.tencent.mm");
        extras.putInt("_mmessage_sdkVersion", sdkVersion);
        // the SDK's own checksum over (content, version, package), which handleIntent recomputes
        extras.putByteArray("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(null, sdkVersion, "com.tencent.mm"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class);
        intent.putExtras(extras);
        return intent;
    }

    private static long shanghai(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance(SdkServer.ZONE);
        // clear() zeroes minutes, seconds and milliseconds. Calendar months count from 0, so month
        // 6 is set as index 5.
        c.clear();
        c.set(year, month - 1, day, hour, 0);
        return c.getTimeInMillis();
    }

    private static View view(Activity activity, String idName) {
        // Finds a view by its id name. An unknown name gives id 0, and findViewById then returns
        // null.
        return activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
    }

    private String string(String name) {
        return game.getString(game.getResources().getIdentifier(name, "string", game.getPackageName()));
    }
}
