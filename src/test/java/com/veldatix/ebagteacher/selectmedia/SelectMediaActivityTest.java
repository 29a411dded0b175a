/*
 * Robolectric tests of the media picker screen. A stub content provider, registered under the
 * MediaStore authority, builds its rows from a static list of file paths. The pictures helper
 * fills that list with small files in the cache directory. Each test launches the picker, waits
 * until the grid shows one view per picture, ticks checkboxes, presses OK and parses the JSON
 * string extra of the result. The list is shared by the provider and the assertions, so pictures
 * must run before the activity is built.
 */
package com.veldatix.ebagteacher.selectmedia;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import com.veldatix.ebagteacher.Idle;
import com.veldatix.ebagteacher.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectMediaActivityTest {

    /** The device's media store, holding the pictures the test put in. */
    public static class Media extends ContentProvider {
        /**
         * Shared between the provider's query and the tests' assertions. A picture's index here is
         * both its row value and its expected grid position.
         */
        static final List<String> images = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The columns follow whatever projection the picker asks for, so every requested
            // column exists in the returned cursor.
            MatrixCursor c = new MatrixCursor(projection);
            // Rows are produced only when the URI text contains "images". Any other query, such as
            // one for videos, gets an empty cursor, which is why the answer's video array is
            // expected to be empty.
            for (int i = 0; uri.toString().contains("images") && i < images.size(); i++) {
                Object[] row = new Object[projection.length];
                for (int k = 0; k < projection.length; k++) {
                    // DATA gets the path and MIME_TYPE gets "image/jpeg". Every other column gets
                    // the index as a boxed Integer. Example: for projection {_ID, DATA}, the row
                    // of the second picture is {1, "<cache>/two.jpg"}.
                    row[k] = projection[k].equals(MediaStore.Images.Media.DATA) ? images.get(i)
                            : projection[k].equals(MediaStore.Images.Media.MIME_TYPE) ? "image/jpeg" : (Object) i;
                }
                c.addRow(row);
            }
            return c;
        }

        /**
         * onCreate reports the provider as loaded. The write operations below change nothing, so
         * the store stays read-only and holds only what the images list holds.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Puts the pictures in the media store that the picker reads, with storage permission granted. */
    private static void pictures(String... names) throws Exception {
        // Clearing first keeps paths from an earlier test out of this test's rows.
        Media.images.clear();
        for (String name : names) {
            File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
            FileOutputStream out = new FileOutputStream(f);
            // The 1024 zero bytes only give the file a size; the assertions compare paths, not
            // content.
            out.write(new byte[1024]);
            out.close();
            Media.images.add(f.getAbsolutePath());
        }
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // Granted before any test builds the activity, so the picker runs with the permission
        // already in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void listsThePicturesAndAnswersTheTwoChosen() throws Exception {
        pictures("one.jpg", "two.jpg", "three.jpg");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectMediaActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        final Activity a = Robolectric.buildActivity(SelectMediaActivity.class, intent).setup().visible().get();
        final GridView grid = (GridView) a.findViewById(R.id.gv_image_gridview);
        // The grid is filled only after the picker has queried the provider. The condition holds
        // once an adapter is set and all three pictures have child views, so the clicks below find
        // their checkboxes.
        Idle.waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 3);
        grid.getChildAt(0).findViewById(R.id.cb_image_select).performClick();
        // The first and third pictures are chosen. The answer is expected to list them in grid
        // order, index 0 then index 2.
        grid.getChildAt(2).findViewById(R.id.cb_image_select).performClick();
        a.findViewById(R.id.btn_ok).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        JSONObject json = new JSONObject(shadowOf(a).getResultIntent().getStringExtra("json"));
        JSONArray images = json.getJSONArray("image");
        assertEquals(2, images.length());
        // Each src must equal the DATA path the provider served for that row.
        assertEquals(Media.images.get(0), images.getJSONObject(0).getString("src"));
        assertEquals(Media.images.get(2), images.getJSONObject(1).getString("src"));
        assertEquals(0, json.getJSONArray("video").length());
    }

    @Test
    public void aRecreatedPickerStillAnswersTheChosenPicture() throws Exception {
        pictures("one.jpg");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectMediaActivity.class);
        // recreate() destroys the activity and builds a new instance, and get() returns the new
        // one. The grid, the selection and the OK answer are therefore all checked on the rebuilt
        // picker.
        final Activity a = Robolectric.buildActivity(SelectMediaActivity.class, intent).setup().visible().recreate().get();
        final GridView grid = (GridView) a.findViewById(R.id.gv_image_gridview);
        Idle.waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 1);
        grid.getChildAt(0).findViewById(R.id.cb_image_select).performClick();
        a.findViewById(R.id.btn_ok).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        JSONArray images = new JSONObject(shadowOf(a).getResultIntent().getStringExtra("json")).getJSONArray("image");
        assertEquals(1, images.length());
        assertEquals(Media.images.get(0), images.getJSONObject(0).getString("src"));
    }
}
