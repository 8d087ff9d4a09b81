package com.talneto.mlbbgl;

import com.brinefen.sdk.imp.middle.YoFiSdkImp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here (README: "Start the app"): the launcher activity
 * is created and resumed from the shipped manifest against the stand-in server, and what it did is
 * printed. Not part of the test suite (its name is outside Surefire's test patterns).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher extends AppTestSupport {

    @Test
    public void start() throws Exception {
        startGame();
        System.out.println("[app] web view loaded: " + lastLoaded());
        System.out.println("[app] SDK start-up (initialize): " + (YoFiSdkImp.instance().isInitialized() ? "0, initialized" : "not initialized"));
        game.sdkInit("{\"callback\":\"onSdkInit\"}");
        System.out.println("[app] page's sdkInit answered: " + waitForAnswer("javascript:onSdkInit("));
    }
}
