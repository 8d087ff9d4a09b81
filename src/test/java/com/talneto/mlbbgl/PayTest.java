package com.talneto.mlbbgl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.brinefen.sdk.activity.ContainerActivity;
import com.brinefen.sdk.activity.WebPayView;
import com.brinefen.sdk.imp.middle.dialog.FloatDialog;
import com.brinefen.sdk.imp.middle.manager.UserManager;
import com.tencent.smtt.sdk.WebView;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class PayTest extends AppTestSupport {

    @Test
    public void orderThenPayScreenAnswersUnpaidPaidAndClosed() throws Exception {
        // The returned server account supplies the userId that the recorded order must carry.
        SdkServer.Account account = adultAccount("13800000001", "abc123");
        loginWithPhone("13800000001", "abc123");

        pay("cp-1", "6");
        // The loading dialog is taken right after pay is called, because openScreen waits for the
        // order's answer and by then the dialog has closed.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertTrue(shows(loading.getWindow().getDecorView(), string("paying")));
        ContainerActivity screen = openScreen();
        assertFalse(loading.isShowing());
        Map<String, String> order = server.orders().get(0);
        // The server order echoes the request fields in this order. The numeric roleLevel 12 comes
        // back as the string "12", productId and productName arrive as goodsId and goodsName, and
        // the logged-in user's id is appended.
        assertEquals("cp-1|6|gem60|60钻石|s1|一区|r1|勇者|12|x=1|" + account.userId, String.join("|", order.get("cpOrderId"),
                order.get("amount"), order.get("goodsId"), order.get("goodsName"), order.get("serverId"), order.get("serverName"),
                order.get("roleId"), order.get("roleName"), order.get("level"), order.get("extraParam"), order.get("userId")));

        // Function code 3 is the pay screen hosted by ContainerActivity; the amount "6" is shown
        // with the 元 suffix.
        assertEquals(3, screen.getFunctionCode());
        assertEquals("60钻石", textOf(screen, "tv_product_name"));
        assertEquals("6元", textOf(screen, "tv_amount"));
        click(screen, "btn_pay");
        // With the payment SDK not reporting success, pressing pay answers 1 and finishes the
        // screen.
        assertEquals("javascript:cb(1)", waitForAnswer("javascript:cb("));
        assertTrue(screen.isFinishing());

        // From here on the payment SDK reports success, so the same steps answer 0.
        PayTask.setPaidForTest(true);
        pay("cp-2", "6");
        screen = openScreen();
        click(screen, "btn_pay");
        assertEquals("javascript:cb(0)", waitForAnswer("javascript:cb("));
        assertTrue(screen.isFinishing());

        pay("cp-3", "6");
        screen = openScreen();
        // The flag is still set, but leaving by back press skips payment and answers 1.
        screen.onBackPressed();
        assertEquals("javascript:cb(1)", waitForAnswer("javascript:cb("));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void h5PayShowsTheOrdersPageAndAnswersOnClose() throws Exception {
        adultAccount("13800000001", "abc123");
        loginWithPhone("13800000001", "abc123");
        // With this server setting the order opens WebPayView instead of the pay screen.
        server.setAlipayH5(1);

        pay("cp-1", "6");
        ActivityController<WebPayView> page = openWebPay();
        // The WebView is the first child of the content root. Its getView() is the Android view
        // whose shadow records the loaded URL.
        WebView webView = (WebView) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
        // The URL carries the server's orderId, not the game's cpOrderId.
        assertEquals("https://api.example/sdk/pay/h5?orderId=" + server.orders().get(0).get("orderId"),
                shadowOf(webView.getView()).getLastLoadedUrl());
        // A turn to landscape with width and height swapped must recreate nothing that answers the
        // page; only closing answers.
        Configuration turned = new Configuration(page.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = turned.screenHeightDp;
        turned.screenHeightDp = page.get().getResources().getConfiguration().screenWidthDp;
        page.configurationChange(turned);
        assertTrue(noPageAnswer());
        // close() only finishes the page; the answer 1 is checked after the helper has run the
        // destroy steps.
        page.get().close();
        closeAsAndroidDoes(page);
        assertEquals("javascript:cb(1)", waitForAnswer("javascript:cb("));

        pay("cp-2", "6");
        page = openWebPay();
        // paid() marks the payment done, so the same close now answers 0.
        page.get().paid();
        closeAsAndroidDoes(page);
        assertEquals("javascript:cb(0)", waitForAnswer("javascript:cb("));
    }

    @Test
    public void forcedTouristGetsTheRealNameCheckAndUnderEightTheNotice() throws Exception {
        // startGame, pageLogin and the visitor button log in as a tourist who has passed no
        // real-name check.
        startGame();
        pageLogin();
        Activity login = openNext();
        click(login, "btn_visitor_login");
        waitForAnswer("javascript:cb(");

        pay("cp-1", "6");
        // For that tourist, pay starts the real-name check (12) instead of sending an order.
        Intent realName = nextStarted();
        assertEquals(12, realName.getIntExtra("FUNCTION_CODE", 0));

        // as a real-name check made in the user centre leaves a player under 8
        UserManager.instance().setAuthen(true);
        // An authenticated player aged 7 gets the notice with addiction_alert_5 instead. Neither
        // pay creates an order on the server.
        UserManager.instance().setAge(7);
        pay("cp-2", "6");
        Intent notice = nextStarted();
        assertEquals(15, notice.getIntExtra("FUNCTION_CODE", 0));
        assertEquals(string("addiction_alert_5"), notice.getStringExtra("CONTENT"));
        assertTrue(server.orders().isEmpty());
    }

    @Test
    public void theManifestsForceAuthenticationAlsoStopsATouristsPay() throws Exception {
        // The server's own force flag is 0, so the block on the tourist's pay comes from the
        // manifest meta-data alone.
        manifestMetaData().putBoolean("FORCE_AUTHEN", true);
        server.setForceAuthentication(0);
        startGame();
        pageLogin();
        click(openNext(), "btn_visitor_login");
        waitForAnswer("javascript:cb(");

        pay("cp-1", "6");
        assertEquals(12, nextStarted().getIntExtra("FUNCTION_CODE", 0));
        assertTrue(server.orders().isEmpty());
    }

    @Test
    public void serverLimitsOpenTheNoticeWithTheirText() throws Exception {
        SdkServer.Account account = adultAccount("13800000001", "abc123");
        loginWithPhone("13800000001", "abc123");

        // The live server account is changed between orders. Each assertNotice pays the given
        // amount and expects notice 15 showing the named alert. Age 7 paying 1 gives alert_5, and
        // age 10 paying 51 gives alert_1.
        account.age = 7;
        assertNotice("1", "addiction_alert_5");
        account.age = 10;
        assertNotice("51", "addiction_alert_1");
        // At 36 the 350 order reaches the pay screen (3). It is the only order the test records,
        // as the final count of 1 shows.
        account.age = 36;
        pay("cp-adult", "350");
        assertEquals(3, waitForStart().getIntExtra("FUNCTION_CODE", 0));
        // The same age 10 paying 1 now gives alert_2. Age 17 gives alert_4 for both 101 and 60, an
        // unauthenticated account gives alert_15, and userType 0 gives alert_14.
        account.age = 10;
        assertNotice("1", "addiction_alert_2");
        account.age = 17;
        assertNotice("101", "addiction_alert_4");
        assertNotice("60", "addiction_alert_4");
        account.authenticated = false;
        assertNotice("1", "addiction_alert_15");
        account.userType = 0;
        assertNotice("1", "addiction_alert_14");
        assertEquals(1, server.orders().size());
    }

    @Test
    public void serverErrorsAreToastedAndAnUnknownTokenLogsOut() throws Exception {
        adultAccount("13800000001", "abc123");
        loginWithPhone("13800000001", "abc123");
        Dialog floatButton = null;
        // The float button is picked from all shown dialogs by type; if several are FloatDialogs,
        // the last one wins.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof FloatDialog) {
                floatButton = d;
            }
        }
        assertTrue(floatButton.isShowing());

        // A roleLevel of "twelve" is answered 1 before any request is made, so createOrder is
        // never hit.
        game.pay("{\"callback\":\"cb\",\"param\":{\"cpOrderId\":\"cp-0\",\"amount\":\"6\",\"roleLevel\":\"twelve\"}}");
        assertEquals("javascript:cb(1)", waitForAnswer("javascript:cb("));
        assertEquals(0, server.hits("/sdk/api/v1/pay/createOrder"));

        // An amount of 0 ends in the toast text shown and starts no screen.
        pay("cp-1", "0");
        waitForToast("金额不正确");

        server.reset(); // the server no longer knows the session's token
        pay("cp-2", "6");
        // An unknown token shows the expiry toast, hides the float button and answers 4, the same
        // code logout gives.
        waitForToast("登录过期，请重新登录");
        assertFalse(floatButton.isShowing());
        assertEquals("javascript:cb(4)", waitForAnswer("javascript:cb("));
        assertTrue(server.orders().isEmpty());
    }

    /**
     * roleLevel goes out as the JSON number 12; compare the string sent at the start of the error
     * test.
     */
    private void pay(String cpOrderId, String amount) {
        game.pay("{\"callback\":\"cb\",\"param\":{\"cpOrderId\":\"" + cpOrderId + "\",\"amount\":\"" + amount
                + "\",\"productId\":\"gem60\",\"productName\":\"60钻石\",\"serverId\":\"s1\",\"serverName\":\"一区\","
                + "\"roleId\":\"r1\",\"roleName\":\"勇者\",\"roleLevel\":12,\"extraParam\":\"x=1\"}}");
    }

    /**
     * The alert name doubles as the cpOrderId suffix and, below, as the assertion message.
     */
    private void assertNotice(String amount, String alert) throws Exception {
        pay("cp-" + alert, amount);
        Intent notice = waitForStart();
        assertEquals(15, notice.getIntExtra("FUNCTION_CODE", 0));
        assertEquals(alert, string(alert), notice.getStringExtra("CONTENT"));
    }

    /** Waits until the order's answer started a screen; returns its intent. */
    private Intent waitForStart() throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Peeking leaves the intent in the queue, so nextStarted returns that same intent.
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        return nextStarted();
    }

    private ContainerActivity openScreen() throws Exception {
        Intent intent = waitForStart();
        // setup() runs create, start and resume; idle then runs whatever the screen posted to the
        // main looper.
        ContainerActivity screen = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    private ActivityController<WebPayView> openWebPay() throws Exception {
        // The controller is returned rather than the activity, so tests can drive a configuration
        // change and the destroy steps.
        ActivityController<WebPayView> page = Robolectric.buildActivity(WebPayView.class, waitForStart()).setup();
        idle();
        return page;
    }

    /** After the page's bridge call finished the screen, Android destroys it. */
    private void closeAsAndroidDoes(ActivityController<WebPayView> page) {
        idle();
        // Under Robolectric, finishing does not destroy the activity, so pause, stop and destroy
        // are run by hand; the page's answer is only expected after that.
        assertTrue(page.get().isFinishing());
        page.pause().stop().destroy();
        idle();
    }

    private void waitForToast(final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polled until the latest toast has exactly this text.
                return text.equals(latestToast());
            }
        });
    }

    private String string(String name) {
        // Resolves a string resource by name. An unknown name yields id 0, and getString then
        // throws Resources.NotFoundException.
        return game.getString(game.getResources().getIdentifier(name, "string", game.getPackageName()));
    }

    /**
     * Searches depth-first and returns true on the first TextView whose text equals the given
     * text.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
