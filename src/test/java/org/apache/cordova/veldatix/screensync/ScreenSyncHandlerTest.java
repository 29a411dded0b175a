/*
 * Calls ScreenSync with a single argument when the screen it would open is absent. It expects
 * exactly one answer, an error carrying the open error message, with no success and no second
 * answer.
 */
package org.apache.cordova.veldatix.screensync;

import com.veldatix.ebagteacher.PluginCalls;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ScreenSyncHandlerTest {

    @Test
    public void screenSyncWithoutTheTargetScreenAnswersAnError() throws Exception {
        PluginCalls.Host host = PluginCalls.startHost();
        List<PluginResult> answers = PluginCalls.exec(host, "ScreenSyncHandler", "ScreenSync", "[\"x\"]");
        assertEquals(1, answers.size());
        assertEquals(PluginResult.Status.ERROR.ordinal(), answers.get(0).getStatus());
        assertEquals("open error", answers.get(0).getStrMessage());
    }
}
