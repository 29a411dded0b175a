/*
 * Checks that CountService sends rows stored through DBHelper to the stub server and empties the
 * table afterwards, and that destroying the service stops its upload task. The stub's base url
 * reaches the app through the system property "ebagteacher.server". It is set before the service
 * is created and cleared in finally, so a failed assertion leaves no property behind for later
 * tests.
 */
package com.veldatix.ebag.count;

import org.apache.cordova.veldatix.buriedpoint.BuriedPointHandlerTest;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CountServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void countsAddedByThePageReachTheServer() throws Exception {
        // Port 0 lets the stub pick any free port, and getBaseUrl reports the one it got.
        StubServer server = StubServer.start(0, tmp.newFolder());
        System.setProperty("ebagteacher.server", server.getBaseUrl());
        try {
            DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
            // The row carries uid 9 and the JSON the page would send; both are looked for again in
            // what the server saved.
            assertTrue(db.add(9, "{\"type\":3,\"info\":\"open\"}"));
            assertEquals(1, db.getCount());

            Robolectric.buildService(CountService.class).create();
            // The upload runs on its own thread, so this polls up to 200 times at 50 ms (about 10
            // seconds at most) and stops as soon as the table is empty.
            for (int i = 0; i < 200 && db.getCount() > 0; i++) {
                Thread.sleep(50);
            }
            assertEquals(0, db.getCount());
            // BuriedPointHandlerTest.saved reads back what the stub stored; the first record must
            // hold the uid given to add and the info inside its logs array.
            JSONObject record = BuriedPointHandlerTest.saved(server).getJSONObject(0);
            assertEquals(9, record.getInt("uid"));
            assertEquals("open", record.getJSONArray("logs").getJSONObject(0).getString("info"));
        } finally {
            System.clearProperty("ebagteacher.server");
            server.stop();
        }
    }

    @Test
    public void aDestroyedServiceStopsItsUploadThread() {
        CountService service = Robolectric.buildService(CountService.class).create().destroy().get();
        // uploadTask is a private field, so it is read by reflection; after destroy, isRun must
        // report false.
        CountService.UploadTask task = ReflectionHelpers.getField(service, "uploadTask");
        assertFalse(task.isRun());
    }
}
