package com.talneto.mlbbgl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.brinefen.sdk.imp.middle.YoFiSdkImp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

    @Test
    public void gameStartsTheSdkAndLoadsItsPage() throws Exception {
        startGame();
        assertTrue(lastLoaded(), lastLoaded().startsWith("http://api.example/game/index.html?round="));
        assertTrue(YoFiSdkImp.instance().isInitialized());

        game.sdkInit("{\"callback\":\"cb\"}");
        assertEquals("javascript:cb(0)", waitForAnswer("javascript:cb("));
    }

    @Test
    public void withoutGameUrlNothingIsLoaded() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData.remove("YOFI_GAME_URL");
        startGame();
        assertEquals("配置错误!", latestToast());
        assertNull(lastLoaded());
    }
}
