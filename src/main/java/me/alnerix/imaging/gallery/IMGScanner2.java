/*
 * Queries the MediaStore for images and videos and groups them into albums for the gallery. One
 * LinkedHashMap is filled whose lists share the same model objects: each accepted model goes into
 * its folder album, its image or video list, and one combined list. While that combined list is
 * still growing, it is handed to the optional Callback once it reaches the threshold. After both
 * scans, each model gets its index in the combined list. The image and video cursors are closed in
 * finally.
 */
package me.alnerix.imaging.gallery;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.alnerix.imaging.gallery.model.IMGViewModel;

public class IMGScanner2 {

    /**
     * 全部
     */
    public static final String ALL = "全部";

    /**
     * 全部图片
     */
    public static final String ALL_IMAGES = "全部图片";

    /**
     * 全部视频
     */
    public static final String ALL_VIDEO = "全部视频";


    /**
     * Together with SELECTION, these limit the image query to JPEG, PNG and WebP rows, one ?
     * placeholder per type, in the same order.
     */
    private static final String[] SELECTION_ARGS = {"image/jpeg", "image/png", "image/webp"};

    private static final String SELECTION = String.format("%s=? or %s=? or %s=?",
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.MIME_TYPE);


    /**
     * Keys in the result come in this order: the combined album (only when both kinds are
     * scanned), the image list, the video list, and then folder albums in the order their first
     * file is met. A flag left false leaves its list null and its key absent.
     */
    public static Map<String, List<IMGViewModel>> getImages14(Context context,
                                                              boolean containsImage, boolean containsVideo,
                                                              int maxCallbackSize, Callback callback) {

        Map<String, List<IMGViewModel>> albums = new LinkedHashMap<>();

        Cursor imageCursor = null, videoCursor = null;

        // models is created even when only one kind is scanned, because the callback and the
        // position pass both read it.
        List<IMGViewModel> images = null, videos = null, models = null;

        ContentResolver resolver = null;

        try {
            resolver = context.getContentResolver();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            if (containsImage) {
                images = new ArrayList<>();
            }

            if (containsVideo) {
                videos = new ArrayList<>();
            }

            models = new ArrayList<>();

            if (containsImage && containsVideo) {
                albums.put(ALL, models);
            }

            if (containsImage) {
                albums.put(ALL_IMAGES, images);
            }

            if (containsVideo) {
                albums.put(ALL_VIDEO, videos);
            }

            if (containsImage) {
                // Only path and size are read, newest first, so images keep newest-first order
                // within every list.
                imageCursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{
                                MediaStore.Images.Media.DATA,
                                MediaStore.Images.Media.SIZE,
                        },
                        SELECTION, SELECTION_ARGS,
                        MediaStore.Images.Media.DATE_MODIFIED + " desc");

                // A null cursor ends the call here with empty lists and skips both the video scan
                // and the position pass.
                if (null == imageCursor) {
                    return albums;
                }

                while (imageCursor.moveToNext()) {
                    long size = imageCursor.getLong(imageCursor
                            .getColumnIndex(MediaStore.Images.ImageColumns.SIZE));
                    String path = imageCursor.getString(imageCursor
                            .getColumnIndex(MediaStore.Images.ImageColumns.DATA));

                    // Rows with zero size, no path, or no file on disk appear in no list.
                    if (size == 0 || TextUtils.isEmpty(path)) {
                        continue;
                    }

                    File file = new File(path);

                    if (!file.exists()) {
                        continue;
                    }

                    Uri uri = Uri.fromFile(file);

                    // The image branch passes 1 as the second argument, and the video branch
                    // passes 2.
                    IMGViewModel model = new IMGViewModel(uri, 1);
                    model.setSize(size);

                    File parentFile = file.getParentFile();
                    // Albums key on the folder name alone, so /a/Camera and /b/Camera share one
                    // album. A file without an existing parent is left out of every list.
                    if (parentFile != null && parentFile.exists()) {
                        String directory = file.getParentFile().getName();
                        List<IMGViewModel> group = albums.get(directory);
                        if (group == null) {
                            group = new ArrayList<>();
                            albums.put(directory, group);
                        }
                        group.add(model);
                        images.add(model);
                        models.add(model);

                        // 提前回调已扫描到的结果
                        if (callback != null && models.size() >= maxCallbackSize) {
                            callback.onImages(models);
                        }
                    }
                }
            }

            if (containsVideo) {
                // There is no MIME filter here, so every video row is read, newest first.
                videoCursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        new String[]{
                                MediaStore.Video.Media._ID,
                                MediaStore.Video.Media.DATA,
                                MediaStore.Video.Media.TITLE,
                                MediaStore.Video.Media.MIME_TYPE,
                                MediaStore.Video.Media.DISPLAY_NAME,
                                MediaStore.Video.Media.SIZE,
                                MediaStore.Video.Media.DURATION
                        },
                        null, null,
                        MediaStore.Video.Media.DATE_MODIFIED + " desc");

                // A null cursor returns with the image results in place, but positions are never
                // assigned.
                if (null == videoCursor) {
                    return albums;
                }

                while (videoCursor.moveToNext()) {
                    long size = videoCursor.getLong(videoCursor
                            .getColumnIndex(MediaStore.Video.VideoColumns.SIZE));
                    String path = videoCursor.getString(videoCursor
                            .getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                    int duration = videoCursor.getInt(videoCursor
                            .getColumnIndex(MediaStore.Video.VideoColumns.DURATION));

                    if (size == 0 || TextUtils.isEmpty(path)) {
                        continue;
                    }

                    File file = new File(path);
                    if (!file.exists()) {
                        continue;
                    }

                    Uri uri = Uri.fromFile(file);
                    IMGViewModel model = new IMGViewModel(uri, 2);

                    int id = videoCursor.getInt(videoCursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
                    // One extra query runs per video. The first Thumbnails row whose VIDEO_ID
                    // equals this _ID supplies the thumb path, and without such a row the path
                    // stays unset. This cursor is closed right away because finally does not cover
                    // it.
                    Cursor thumbCursor = resolver.query(
                            MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID},
                            MediaStore.Video.Thumbnails.VIDEO_ID + "=" + id,
                            null, null);

                    if (null != thumbCursor) {
                        if (thumbCursor.moveToFirst()) {
                            String thumbPath = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                            model.setThumbPath(thumbPath);
                        }
                        thumbCursor.close();
                    }
                    model.setSize(size);
                    model.setDuration(duration);

                    File parentFile = file.getParentFile();
                    if (parentFile != null && parentFile.exists()) {
                        String directory = file.getParentFile().getName();
                        List<IMGViewModel> group = albums.get(directory);
                        if (group == null) {
                            group = new ArrayList<>();
                            albums.put(directory, group);
                        }
                        group.add(model);
                        videos.add(model);
                        models.add(model);

                        // 提前回调已扫描到的结果
                        if (callback != null && models.size() >= maxCallbackSize) {
                            callback.onImages(models);
                        }
                    }
                }
            }

            // With 3 images and 2 videos, the images get 0 to 2 and the videos get 3 and 4. Folder
            // albums hold the same objects, so a position always indexes the combined list.
            int index = 0;
            for (IMGViewModel model : models) {
                model.setPosition(index++);
            }

        } finally {
            // This also runs after the early returns, and it closes only the cursors whose queries
            // returned one.
            if (imageCursor != null) {
                imageCursor.close();
            }
            if (videoCursor != null) {
                videoCursor.close();
            }
        }
        return albums;
    }

    public interface Callback {
        void onImages(List<IMGViewModel> models);
    }
}
