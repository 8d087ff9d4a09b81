package com.talneto.mlbbgl;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.tencent.smtt.sdk.WebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import standin.SdkServer;

/**
 * Shared steps of the app's tests: the stand-in server, a fresh process per test (the SDK's
 * singletons cleared), the game activity, the page's bridge calls and the screens they open.
 */
public abstract class AppTestSupport {
    protected static SdkServer server;
    protected Html5WebViewActivity game;

    @BeforeClass
    public static void startServer() {
        server = SdkServer.start();
    }

    @Before
    public void freshProcess() throws Exception {
        server.reset();
        clearStatic("com.brinefen.sdk.YoFiSDK", "sdkApi", null);
        clearStatic("com.brinefen.sdk.imp.middle.YoFiSdkImp", "imp", null);
        clearStatic("com.brinefen.sdk.imp.middle.manager.UserManager", "instance", null);
        clearStatic("com.brinefen.sdk.utils.CommonUtils", "instance", null);
        clearStatic("com.brinefen.sdk.imp.middle.common.SQLFunction", "content", null);
        clearStatic("com.brinefen.sdk.imp.middle.common.SQLFunction", "MAX_MSG_ID", 0L);
        clearStatic("com.talneto.mlbbgl.cachewebviewlib.WebViewCacheInterceptorInst", "instance", null);
    }

    /**
     * Waits (at most 10 s) until the requests a test left queued have run, so that none runs into
     * the next test's fresh SDK.
     */
    @After
    public void finishRequests() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }

    private static void clearStatic(String className, String fieldName, Object value) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the game's activity as the launcher does and lets its start-up requests finish. */
    protected Html5WebViewActivity startGame() {
        ActivityController<Html5WebViewActivity> controller = Robolectric.buildActivity(Html5WebViewActivity.class).setup();
        game = controller.get();
        idle();
        return game;
    }

    protected WebView gameWebView() {
        return (WebView) game.findViewById(R.id.wv_pay);
    }

    /** The last URL the game's web view loaded, "javascript:cb(...)" answers included. */
    protected String lastLoaded() {
        idle();
        return shadowOf(gameWebView().getView()).getLastLoadedUrl();
    }

    /** Every URL the game's web view loaded while the tests ran the main looper, oldest first. */
    protected final List<String> loaded = new ArrayList<String>();
    private String lastSeen;

    private void record() {
        if (game == null) {
            return;
        }
        String url = shadowOf(gameWebView().getView()).getLastLoadedUrl();
        // Each answer is a new String, so a repeated answer is still seen as a new load.
        if (url != null && url != lastSeen) {
            lastSeen = url;
            loaded.add(url);
        }
    }

    /** Runs the main looper's due tasks one by one, noting each load of the game's web view. */
    protected void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        record();
        while (!looper.isIdle()) {
            looper.runOneTask();
            record();
        }
    }

    protected void idleFor(Duration duration) {
        ShadowSystemClock.advanceBy(duration);
        idle();
    }

    /** Runs the main looper and waits (at most 10 s) until the condition holds. */
    protected void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.nanoTime() > end) {
                fail("condition not met in time");
            }
            Thread.sleep(10);
        }
    }

    /** Waits until the page got an answer starting with the prefix; answers it (and forgets those before). */
    protected String waitForAnswer(final String prefix) throws Exception {
        final String[] found = new String[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < loaded.size(); i++) {
                    if (loaded.get(i).startsWith(prefix)) {
                        found[0] = loaded.get(i);
                        loaded.subList(0, i + 1).clear();
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** The page's login: the bridge waits 3 s before it opens the login screen. */
    protected void pageLogin() {
        game.login("{\"callback\":\"cb\"}");
        idleFor(Duration.ofSeconds(3));
    }

    /**
     * A real-name checked adult's phone login through the page and the login form, as the player
     * does it; answers the page's login answer.
     */
    protected String loginWithPhone(String phone, String password) throws Exception {
        sendPhoneLogin(phone, password);
        return waitForAnswer("javascript:cb(");
    }

    /** The page's login, then the phone form filled in and sent; returns the login screen. */
    protected Activity sendPhoneLogin(String phone, String password) {
        if (game == null) {
            startGame();
        }
        pageLogin();
        Activity login = openNext();
        type(login, "edit_user", phone);
        type(login, "edit_pwd", password);
        click(login, "btn_login");
        return login;
    }

    /** The app's manifest meta-data, as the package manager hands it out. */
    protected static Bundle manifestMetaData() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData;
    }

    /** A registered, real-name checked adult account on the server. */
    protected SdkServer.Account adultAccount(String phone, String password) {
        SdkServer.Account account = server.addPhoneAccount(phone, password);
        account.authenticated = true;
        account.name = "张三";
        account.idCard = "110101199003071234";
        account.age = 36;
        return account;
    }

    /** Opens the next activity that was started, as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T openNext() {
        Intent intent = nextStarted();
        assertNotNull("no screen was started", intent);
        T activity = (T) Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        idle();
        return activity;
    }

    protected Intent nextStarted() {
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands a finished child's result to the screen that started it for a result. */
    protected void deliverResult(Activity parent, Activity child) {
        Intent request = child.getIntent();
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    protected boolean noPageAnswer() {
        idle();
        for (String url : loaded) {
            if (url.startsWith("javascript:cb(")) {
                return false;
            }
        }
        return true;
    }

    /** An 18-character ID number: the 17 digits and their GB 11643 check digit. */
    protected static String idNumber(String first17) {
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (first17.charAt(i) - '0') * weights[i];
        }
        return first17 + "10X98765432".charAt(sum % 11);
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void click(Activity activity, String idName) {
        View view = activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
        assertNotNull("no view " + idName, view);
        view.performClick();
    }

    protected static void type(Activity activity, String idName, String text) {
        android.widget.EditText edit = (android.widget.EditText) activity.findViewById(
                activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
        edit.setText(text);
    }

    protected static String textOf(Activity activity, String idName) {
        android.widget.TextView view = (android.widget.TextView) activity.findViewById(
                activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
        return view.getText().toString();
    }
}
