/*
 * Checks BuriedPointHandler end to end. setUpUrl points it at a stub server and the statistics API
 * path, and addAction calls land as rows in the BURIED_POINT_ENTITY table of buriedpoint-db.
 * Setting the upload interval to 0 sends the stored rows, after which the table must be empty.
 * saved reads back what the server keeps, and stored counts local rows by opening the database
 * file directly.
 */
package org.apache.cordova.veldatix.buriedpoint;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.veldatix.ebagteacher.PluginCalls;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BuriedPointHandlerTest {
    /**
     * The path, ending in an empty info= value, is passed as setUpUrl's second argument next to
     * the base URL.
     */
    static final String API = "/api/?q=json/Statistic/saveStatistics&info=";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The statistics records the server keeps. */
    public static JSONArray saved(StubServer server) throws Exception {
        InputStream in = new URL(server.getBaseUrl() + "/api/?q=json/Statistic/saveStatistics").openStream();
        // The \A delimiter makes Scanner return the whole body as a single token.
        String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return new JSONObject(body).getJSONArray("recordset");
    }

    private static long stored() {
        // Flags 0 opens the file read-write; the database is closed right after the count.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("buriedpoint-db").getPath(), null, 0);
        long n = DatabaseUtils.queryNumEntries(db, "BURIED_POINT_ENTITY");
        db.close();
        return n;
    }

    @Test
    public void eventsAreStoredAndUploadedInOneBatch() throws Exception {
        StubServer server = StubServer.start(0, tmp.newFolder());
        try {
            PluginCalls.Host host = PluginCalls.startHost();
            PluginCalls.exec(host, "BuriedPointHandler", "setUpUrl", "[\"" + server.getBaseUrl() + "\", \"" + API + "\"]");
            PluginCalls.exec(host, "BuriedPointHandler", "addAction", "[5, \"open_class\"]");
            PluginCalls.exec(host, "BuriedPointHandler", "addAction", "[5, \"open_class\"]"); // a double tap counts once
            PluginCalls.exec(host, "BuriedPointHandler", "addAction", "[-1, \"close_class\"]");
            // Three addAction calls leave two rows.
            assertEquals(2, stored());

            PluginCalls.exec(host, "BuriedPointHandler", "setUploadWidthIntervalTime", "[0]");
            // Polls up to 200 times, 50 ms apart (about 10 s), until the table is empty.
            for (int i = 0; i < 200 && stored() > 0; i++) {
                Thread.sleep(50);
            }
            assertEquals(0, stored());
            // Both events arrive inside the first record, as a single batch; the event added with
            // -1 is sent without a uid field.
            JSONArray logs = saved(server).getJSONObject(0).getJSONArray("logs");
            assertEquals(2, logs.length());
            assertEquals("open_class", logs.getJSONObject(0).getString("id"));
            assertEquals(5, logs.getJSONObject(0).getLong("uid"));
            assertEquals(false, logs.getJSONObject(1).has("uid"));
        } finally {
            server.stop();
        }
    }
}
