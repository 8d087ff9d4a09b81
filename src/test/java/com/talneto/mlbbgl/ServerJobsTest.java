/*
 * Drives the game activity's page-facing methods that talk only to the test server, then checks
 * what reaches the page's callback, the server's records and the analytics log. Each test starts
 * the game through the base class helpers, calls a bridge method with JSON text, and then waits
 * for the javascript answer or for the server to record a request, because the work finishes off
 * the test thread. The update tests set the server's latest version before start-up, since the
 * start-up update check decides whether a later page login opens the login screen at once or is
 * held back.
 */
package com.talneto.mlbbgl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.brinefen.sdk.OnLoginCallback;
import com.brinefen.sdk.activity.ContainerActivity;
import com.brinefen.sdk.imp.middle.YoFiSdkImp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The jobs that only talk to the server: server state, events, role and stage reports, update check, logout. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest extends AppTestSupport {

    /**
     * Download address the server gives for the latest version; both update tests expect it back
     * unchanged, first in the update screen's intent and then in the view intent.
     */
    static final String URL = "http://api.example/download/game-1.1.apk";

    @Test
    public void serverStateReachesThePageAndWithoutUpdateLoginOpensTheLoginScreen() throws Exception {
        // Set before startGame so the page reads 3; without this call the next test reads state 1.
        server.setState(3);
        startGame();
        game.getServerState("{\"callback\":\"cb\"}");
        // A success answer is a leading 0 followed by a JSON object holding the server's code and
        // state.
        assertEquals("javascript:cb(0,{\"code\":0,\"state\":3})", waitForAnswer("javascript:cb("));

        // requests run one after another, so the update answer (no update) came before this one
        pageLogin();
        // Function code 1 is the login screen, opened straight away because no update is pending.
        ContainerActivity login = openNext();
        assertEquals(1, login.getFunctionCode());
    }

    @Test
    public void serverStateWithoutNetworkAnswersOnlyTheFailure() throws Exception {
        startGame();
        // The live network info is kept so it can be put back; a null active network is how
        // Robolectric's shadow reports no connection.
        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        game.getServerState("{\"callback\":\"cb\"}");
        // Without a network the callback gets only the failure code 1 and no data.
        assertEquals("javascript:cb(1)", waitForAnswer("javascript:cb("));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        game.getServerState("{\"callback\":\"cb\"}");
        assertEquals("javascript:cb(0,{\"code\":0,\"state\":1})", waitForAnswer("javascript:cb("));
        // A single hit across both calls shows the offline call never reached the server.
        assertEquals(1, server.hits("/sdk/api/v1/gameConfig/getState"));
    }

    @Test
    public void pageEventsReachTheAnalyticsByName() {
        startGame();
        // Clears earlier log lines so only the events below can match the filter.
        ShadowLog.clear();
        game.eventRecord("{\"param\":{\"name\":\"Purchase\",\"amount\":30}}");
        game.eventRecord("{\"param\":{\"name\":\"Complete_Registration\"}}");
        // The filter further down keeps only purchase and register lines, so any log output from
        // this event is not checked.
        game.eventRecord("{\"param\":{\"name\":\"Level_Up\",\"level\":3}}");
        List<String> events = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppLog")) {
            if (item.msg.startsWith("purchase") || item.msg.startsWith("register")) {
                events.add(item.msg);
            }
        }
        // The purchase line keeps the page's amount; the register line reads method=method and
        // success=true although the page sent neither.
        assertEquals(Arrays.asList("purchase amount=30 success=true", "register method=method success=true"), events);
    }

    @Test
    public void roleReportsFollowSubmitTypeAndUnknownSendsNothing() throws Exception {
        adultAccount("13800138000", "abc123");
        loginWithPhone("13800138000", "abc123");
        long userId = server.account("13800138000").userId;
        // Types 1, 2 and 4 should give the three report paths checked below one report each, and
        // type 3 should add none.
        for (int type : new int[]{1, 2, 4, 3}) {
            game.submitGameData("{\"param\":{\"submitType\":" + type + ",\"roleId\":\"r100\",\"roleName\":\"勇者\","
                    + "\"roleLevel\":12,\"roleCreateTime\":\"1700000000\",\"serverId\":\"s1\",\"serverName\":\"一区\","
                    + "\"battlePoint\":3456,\"vipLevel\":2}}");
        }
        // Only roleLevel is awaited; since requests go out one after another, the earlier reports
        // have arrived by then.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.reports("report/roleLevel").size() == 1;
            }
        });
        for (String path : new String[]{"report/createRole", "report/roleLogin", "report/roleLevel"}) {
            List<Map<String, String>> reports = server.reports(path);
            assertEquals(path, 1, reports.size());
            Map<String, String> r = reports.get(0);
            // userId comes from the logged-in account on the server, not from the page's JSON.
            assertEquals("" + userId, r.get("userId"));
            assertEquals("r100", r.get("roleId"));
            assertEquals("勇者", r.get("roleName"));
            assertEquals("12", r.get("roleLevel"));
            assertEquals("1700000000", r.get("roleCreateTime"));
            assertEquals("s1", r.get("serverId"));
            assertEquals("一区", r.get("serverName"));
            // The page's battlePoint arrives under the server field name score.
            assertEquals("3456", r.get("score"));
            assertEquals("2", r.get("vipLevel"));
        }
    }

    @Test
    public void stageIsReportedOnlyAboveTheLast() throws Exception {
        startGame();
        // 2 is reported, the second 2 is not above the last, 1 is below, 3 is above: so only 2 and
        // then 3 should reach the server.
        for (int stage : new int[]{2, 2, 1, 3}) {
            game.gameStage("{\"param\":" + stage + "}");
        }
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // At least 2 rather than exactly 2, so a stray extra report still ends the wait
                // and then fails the size check.
                return server.reports("report/gameStage").size() >= 2;
            }
        });
        List<Map<String, String>> reports = server.reports("report/gameStage");
        assertEquals(2, reports.size());
        assertEquals("2", reports.get(0).get("stage"));
        assertEquals("3", reports.get(1).get("stage"));
    }

    @Test
    public void forcedUpdateOpensItsUrlAndCannotBeDismissed() throws Exception {
        server.setLatestVersion("1.1", true, URL);
        ContainerActivity update = startGameToUpdate();
        // UPDATE_TYPE 2 marks a forced update; the optional update test expects 1.
        assertEquals(2, update.getIntent().getIntExtra("UPDATE_TYPE", 0));
        assertEquals(URL, update.getIntent().getStringExtra("DOWNLOAD_URL"));
        assertEquals(update.getString(update.getResources().getIdentifier("yofi_update_force", "string", update.getPackageName())),
                textOf(update, "update_content"));
        // The close button is hidden, which leaves download as the only action on the screen.
        assertEquals(View.GONE, update.findViewById(update.getResources().getIdentifier("btn_close", "id", update.getPackageName())).getVisibility());

        // Back is swallowed, so the screen does not start finishing.
        update.onBackPressed();
        assertFalse(update.isFinishing());

        click(update, "btn_download");
        // Download hands the URL to whatever handles ACTION_VIEW, and the forced screen stays open
        // afterwards.
        Intent download = nextStarted();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(URL, download.getDataString());
        assertFalse(update.isFinishing());
    }

    @Test
    public void optionalUpdateHoldsLoginUntilClosed() throws Exception {
        server.setLatestVersion("1.1", false, URL);
        ContainerActivity update = startGameToUpdate();
        assertEquals(1, update.getIntent().getIntExtra("UPDATE_TYPE", 0));

        pageLogin();
        // While the optional update screen is open, the page's login starts no activity.
        assertNull("login opened a screen while an update is pending", nextStarted());

        click(update, "btn_close");
        assertTrue(update.isFinishing());
        // Closing finishes with result 17, the update screen's own function code; after that the
        // held login opens the login screen.
        assertEquals(17, shadowOf(update).getResultCode());
        pageLogin();
        ContainerActivity login = openNext();
        assertEquals(1, login.getFunctionCode());
    }

    @Test
    public void logoutEndsTheTokenAndAnUnknownTokenLogsOutAsType2() throws Exception {
        adultAccount("13800138000", "abc123");
        loginWithPhone("13800138000", "abc123");
        // A token on the server confirms the login before logout is tried.
        assertNotNull(server.tokenOf("13800138000"));
        final List<String> logouts = recordLogouts();

        game.logout("{\"callback\":\"cb\"}");
        // Logout answers the page with code 4, and the listener receives an empty string for a
        // normal logout.
        assertEquals("javascript:cb(4)", waitForAnswer("javascript:cb("));
        assertNull(server.tokenOf("13800138000"));
        assertEquals("", logouts.get(0));

        // the SDK still holds the ended token: the server answers 111
        game.logout("{\"callback\":\"cb\"}");
        // The page still gets 4, but the listener now receives type 2.
        assertEquals("javascript:cb(4)", waitForAnswer("javascript:cb("));
        assertEquals("{\"type\":\"2\"}", logouts.get(1));
    }

    /** Starts the game and opens the update screen that the start-up's update check starts. */
    private ContainerActivity startGameToUpdate() throws Exception {
        startGame();
        // The start-up update check runs in the background, so this waits until an activity start
        // has been queued.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        ContainerActivity update = openNext();
        // Function code 17 is the update screen.
        assertEquals(17, update.getFunctionCode());
        return update;
    }

    /** Puts a recorder in front of the page's login callback; the page still gets every call. */
    private List<String> recordLogouts() {
        final List<String> logouts = new ArrayList<String>();
        // Takes the callback the page installed at login, so that each call can be passed on to
        // it.
        final OnLoginCallback page = YoFiSdkImp.instance().getLoginCallback();
        YoFiSdkImp.instance().setLoginCallback(new OnLoginCallback() {
            @Override
            public void onLoginSuccess(String jsonStr) {
                page.onLoginSuccess(jsonStr);
            }

            @Override
            public void onLoginFailed(int code) {
                page.onLoginFailed(code);
            }

            @Override
            public void onLogoutSuccess(String jsonStr) {
                // Records before forwarding, so a test that waits on the page's answer finds the
                // logout already in the list.
                logouts.add(jsonStr);
                page.onLogoutSuccess(jsonStr);
            }
        });
        return logouts;
    }
}
