/*
 * Exercises LaucherHandler's downLoadSecondLaucher action through PluginCalls against a stub
 * server that serves pictures from a launcher folder. The first test seeds the app's secondlaucher
 * folder with a stale file and expects it to end up holding exactly the served pictures, compared
 * by MD5 sets and file count. The second test runs the action twice to check that a call which
 * finds the pictures already present still completes, with two answers ending in OK.
 */
package org.apache.cordova.laucher;

import com.veldatix.ebagteacher.PluginCalls;

import org.apache.cordova.PluginResult;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LaucherHandlerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Collects the MD5 of each file directly in the folder into a set, so the comparison ignores
     * names and order. Files with identical content collapse into one entry, which is why the file
     * count is asserted separately.
     */
    private static Set<String> md5s(File dir) {
        Set<String> set = new HashSet<>();
        for (File f : dir.listFiles()) {
            set.add(MD5Utils.getMD5(f));
        }
        return set;
    }

    @Test
    public void downLoadSecondLaucherLeavesExactlyTheListedPictures() throws Exception {
        StubServer server = StubServer.start(0, tmp.newFolder("data"));
        File pictures = tmp.newFolder("data", "launcher");
        Files.write(new File(pictures, "a.jpg").toPath(), new byte[]{1, 1, 1});
        Files.write(new File(pictures, "b.jpg").toPath(), new byte[]{2, 2, 2, 2});
        File local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "secondlaucher");
        local.mkdirs();
        // A stale picture that is not on the server. The folder must end with exactly 2 files, so
        // this one has to be removed.
        Files.write(new File(local, "1.jpg").toPath(), new byte[]{9});
        try {
            PluginCalls.Host host = PluginCalls.startHost();
            List<PluginResult> answers = PluginCalls.exec(host, "LaucherHandler", "downLoadSecondLaucher",
                    "[\"" + server.getBaseUrl() + "\",\"7\"]");
            // Waits up to ten seconds for two answers; the second answer is the one checked for
            // OK.
            PluginCalls.await(answers, 2, 10000);
            assertEquals(PluginResult.Status.OK.ordinal(), answers.get(1).getStatus());
            assertEquals(md5s(pictures), md5s(local));
            assertEquals(2, local.list().length);
        } finally {
            server.stop();
        }
    }

    @Test
    public void downLoadSecondLaucherAnswersWhenThePicturesAreAlreadyThere() throws Exception {
        StubServer server = StubServer.start(0, tmp.newFolder("data"));
        Files.write(new File(tmp.newFolder("data", "launcher"), "a.jpg").toPath(), new byte[]{1, 1, 1});
        try {
            PluginCalls.Host host = PluginCalls.startHost();
            String args = "[\"" + server.getBaseUrl() + "\",\"7\"]";
            // The first call fetches the picture; only the second call's answers are asserted.
            PluginCalls.await(PluginCalls.exec(host, "LaucherHandler", "downLoadSecondLaucher", args), 2, 10000);
            List<PluginResult> answers = PluginCalls.exec(host, "LaucherHandler", "downLoadSecondLaucher", args);
            PluginCalls.await(answers, 2, 10000);
            // By the end of the wait there are exactly two answers, so a call that finds the
            // pictures already present still reaches its OK answer.
            assertEquals(2, answers.size());
            assertEquals(PluginResult.Status.OK.ordinal(), answers.get(1).getStatus());
        } finally {
            server.stop();
        }
    }
}
