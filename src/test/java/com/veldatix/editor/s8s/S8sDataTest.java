/*
 * Checks the recording format and its stores without a screen. DataManager writes events as
 * newline-separated comma lines that DataItem reads back field by field, including an image
 * payload that updateImageInfo rewrites. The DBHelper caches for lesson data and finished
 * downloads are also covered. PageManager turns saved page layouts into pages and back on canvases
 * of different sizes, with the canvas given by a UiControl proxy.
 */
package com.veldatix.editor.s8s;

import com.veldatix.editor.UiControl;
import com.veldatix.editor.database.DBHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The event lines a recording is stored in, the page layouts saved with it, and the s8s.db caches that playback reads first. */
@RunWith(RobolectricTestRunner.class)
public class S8sDataTest {

    @Test
    public void eventLinesReadBackAsWritten() throws Exception {
        DataManager recorded = new DataManager();
        // The xpath line comes back as type 2 with id "0", the xpath as event, and the box as JSON
        // in extend0.
        recorded.addXpathData(0, "canvas[@id=\"phcanvas\"]", 0, 48, 1280, 700);
        // The touch x is 10.7, yet extend0 reads "10", so coordinates are stored as whole numbers.
        recorded.addTouchDown(120, 10.7f, 20f, "0");
        recorded.addImageData("{\"uuid\":\"u1\",\"pageno\":1}", 300);
        recorded.addEndEvent(900);
        // Four add calls give exactly four lines.
        String[] lines = recorded.toString().split("\n");
        assertEquals(4, lines.length);

        DataItem xp = new DataItem(lines[0]);
        assertEquals(2, xp.getDataType());
        assertEquals("0", xp.getDataId());
        assertEquals("canvas[@id=\"phcanvas\"]", xp.getDataEvent());
        assertEquals(1280, new JSONObject(xp.getDataExtend0()).getInt("w"));

        DataItem touch = new DataItem(lines[1]);
        // A parsed touch line writes out exactly the same text.
        assertEquals(lines[1], touch.toString());
        assertEquals("120", touch.getDataTime());
        assertEquals("10", touch.getDataExtend0());

        // the image payload keeps its JSON through the comma-separated line, and is rewritten once uploaded
        ImageInfoNet net = new ImageInfoNet();
        net.setWidth(640);
        net.setHeight(480);
        net.setImageInfo(new ImageInfoShow(640, 480, 0, 0, 1280, 700, 640, 480, 0));
        // The uuid "u1" in the payload is what updateImageInfo finds the line by; its JSON then
        // holds name "att-9" and the uploaded size.
        recorded.updateImageInfo("u1", "att-9", net);
        // The payload's commas are stored as "&" so the line's comma split stays intact; they are
        // turned back before parsing.
        JSONObject image = new JSONObject(new DataItem(recorded.toString().split("\n")[2]).getDataId().replace("&", ","));
        assertEquals("att-9", image.getString("name"));
        assertEquals(640, image.getJSONObject("info").getInt("image_width"));
        // The end event is type 0.
        assertEquals(0, new DataItem(lines[3]).getDataType());
    }

    @Test
    public void theCachesAnswerOnlyWhatTheyHold() throws Exception {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        RecordData record = new RecordData(3, "1,5,0,0,1,1,0,0", 0, 4000, new JSONArray());
        record.setS8sId(7);
        record.setMp3("http://127.0.0.1/a.mp3");
        db.addLacolS8sdata(record);
        RecordData second = new RecordData(3, "other", 0, 1, new JSONArray());
        second.setS8sId(7);
        // A second record for the same s8s id does not replace the first: the content read back is
        // still the first one's.
        db.addLacolS8sdata(second);
        assertEquals("1,5,0,0,1,1,0,0", db.getLacolS8sdata(7).getContent());
        // An id never added gives null, not an empty record.
        assertNull(db.getLacolS8sdata(8));

        File file = File.createTempFile("s8s", ".mp3");
        db.addFinishFile("http://127.0.0.1/a.mp3", file.getPath());
        assertEquals("file://" + file.getPath(), db.getLacolPath("http://127.0.0.1/a.mp3"));
        file.delete();
        // Once the file is gone the cache answers null, so playback would fetch the url again.
        assertNull(db.getLacolPath("http://127.0.0.1/a.mp3"));
    }

    @Test
    public void aLayoutSavedAgainOnAnotherCanvasLoadsBackAsItWas() throws Exception {
        // Saved on a 1000 by 800 canvas: a 500 by 400 picture shown from left 250.
        JSONArray saved = new JSONArray().put(new JSONObject("{\"name\":\"http://127.0.0.1:1/p.jpg\",\"width\":500,\"height\":400,"
                + "\"info\":{\"image_width\":500,\"image_height\":400,\"show_left\":250,\"show_top\":0,\"screen_width\":1000,\"screen_height\":800}}"));
        // Loaded and saved on an 800 by 640 canvas, then loaded and saved again on the first size;
        // the image width must come back as 500.
        JSONArray resaved = loadAndSave(800, 640, saved);
        assertEquals(500, loadAndSave(1000, 800, resaved).getJSONObject(0).getJSONObject("info").getInt("image_width"));
    }

    private static JSONArray loadAndSave(final int width, final int height, JSONArray images) {
        // Answers getCanvasWidth and getCanvasHeight with the given size and null for every other
        // method.
        UiControl canvas = (UiControl) Proxy.newProxyInstance(UiControl.class.getClassLoader(), new Class<?>[]{UiControl.class},
                (proxy, method, args) -> method.getName().equals("getCanvasWidth") ? (Object) width
                        : method.getName().equals("getCanvasHeight") ? height : null);
        PageManager pages = new PageManager(null, canvas, RuntimeEnvironment.getApplication(), new DBHelper(RuntimeEnvironment.getApplication()));
        // initMorePage builds the pages from the saved layouts; getImageInfoList writes them out
        // for the current canvas.
        pages.initMorePage(images);
        return pages.getImageInfoList();
    }
}
