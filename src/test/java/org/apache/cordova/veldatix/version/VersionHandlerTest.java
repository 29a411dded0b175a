/*
 * Calls getVersionName through a plugin host. It expects exactly one answer, OK, carrying 1.0.0,
 * the version name the manifest gives this build, with no further answers.
 */
package org.apache.cordova.veldatix.version;

import com.veldatix.ebagteacher.PluginCalls;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class VersionHandlerTest {

    @Test
    public void getVersionNameAnswersTheManifestsVersionOnce() throws Exception {
        PluginCalls.Host host = PluginCalls.startHost();
        List<PluginResult> answers = PluginCalls.exec(host, "VersionHandler", "getVersionName", "[]");
        assertEquals(1, answers.size());
        assertEquals(PluginResult.Status.OK.ordinal(), answers.get(0).getStatus());
        assertEquals("1.0.0", answers.get(0).getStrMessage());
    }
}
