/*
 * Checks what game start-up does with the manifest: it initialises the SDK, loads the configured
 * game URL, logs an analytics init line carrying the manifest channel, and loads nothing when the
 * URL entry is missing.
 */
package com.talneto.mlbbgl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brinefen.sdk.imp.middle.YoFiSdkImp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

    @Test
    public void gameStartsTheSdkAndLoadsItsPage() throws Exception {
        startGame();
        // The loaded URL gains a round query parameter, so only the prefix is compared.
        assertTrue(lastLoaded(), lastLoaded().startsWith("http://api.example/game/index.html?round="));
        assertTrue(YoFiSdkImp.instance().isInitialized());

        game.sdkInit("{\"callback\":\"cb\"}");
        // sdkInit after start-up answers the page with just the success code 0.
        assertEquals("javascript:cb(0)", waitForAnswer("javascript:cb("));
    }

    @Test
    public void firstStartGivesAnalyticsTheManifestChannelAndNeedsNoWeiboOrQqId() {
        // With both ids removed, start-up must still initialise the SDK.
        manifestMetaData().remove("WEIBO_APPID");
        manifestMetaData().remove("QQ_APPID");
        startGame();
        assertTrue(YoFiSdkImp.instance().isInitialized());
        // The first AppLog entry is the analytics init line, and it ends with the manifest's
        // channel 1001.
        String init = ShadowLog.getLogsForTag("AppLog").get(0).msg;
        assertTrue(init, init.startsWith("init ") && init.endsWith(" channel=1001"));
    }

    @Test
    public void withoutGameUrlNothingIsLoaded() {
        manifestMetaData().remove("YOFI_GAME_URL");
        startGame();
        // A missing game URL shows a toast instead of loading a page.
        assertEquals("配置错误!", latestToast());
        assertNull(lastLoaded());
    }
}
