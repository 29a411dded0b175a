package org.apache.cordova.veldatix.selectfile.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.file.FileUtils;
import org.apache.cordova.file.LocalFilesystemURL;
import org.json.JSONObject;

/**
 * 本地资源工具类
 */
public class LocalResourceUtils {
    /**
     * Pairs a resource list with a position that starts at -1.
     */
    public static class ItemList {
        public ArrayList<LocalResource> list;
        public int position = -1;
    }

    /**
     * Lowercase suffixes with the leading dot, the form CategoryFileFilter compares against a
     * lowercased path.
     */
    public static String[] DOC_SUFFIX_ARRAY = {".ppt", ".pptx", ".doc", ".docx", ".xls", ".xlsx", ".pdf"};
    public static String[] IMG_SUFFIX_ARRAY = {".jpg", ".jpeg", ".png", ".gif"};
    public static String[] OTHER_SUFFIX_ARRAY = {".apk", ".ggb"};

    /**
     * 获取本地资源id
     *
     * @param resp JSON
     * @return String
     */
    public static String getResourceIdFromResult(String resp) {
        // Returns data.resourceId only when errcode is 0; any other code, a missing key or
        // unparsable text gives "". Example: {"errcode":0,"data":{"resourceId":"7"}} returns "7",
        // while errcode 1 returns "".
        try {
            JSONObject json = new JSONObject(resp);
            int err_code = json.getInt("errcode");
            if (err_code == 0) {
                JSONObject data = json.getJSONObject("data");
                return data.getString("resourceId");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 构建本地资源列表
     *
     * @param fileList File list
     * @return List
     */
    public static List<LocalResource> buildLocalResource(List<File> fileList) {
        // Here rel_path is the plain absolute path. An empty fileList gives an empty list.
        List<LocalResource> resourceArrayList = new ArrayList<>();
        if (fileList.size() > 0) {
            for (File file : fileList) {
                LocalResource localResource = new LocalResource();
                localResource.resource_name = file.getName();
                localResource.rel_path = file.getAbsolutePath();
                localResource.resourceType = getResourceType(localResource.rel_path);

                String fileName = file.getName();
                // Takes the text after the last dot: "Lesson.final.pptx" gives "pptx". A name with
                // no dot gives the whole name, because -1 + 1 is 0.
                String r = fileName.substring(fileName.lastIndexOf(".") + 1);
                localResource.file_extension = r;
                //时间格式问题，转换为s
                localResource.timeStamp = file.lastModified() / 1000;
                // Formats the same millisecond value as the timestamp, with Chinese year, month
                // and day markers after the numbers.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
                localResource.date = String.valueOf(sdf.format(new Date(file.lastModified())));
                localResource.size = file.length();
                resourceArrayList.add(localResource);
            }
        }
        return resourceArrayList;
    }

    /**
     * 转换为cordova及封装为json的资源列表
     *
     * @param fileList
     * @return
     */
    public static List<LocalResource> buildCordovaResource(List<File> fileList) {
        // Same fields as buildLocalResource(List), but rel_path becomes a URL the web view can
        // load rather than a bare path.
        List<LocalResource> resourceArrayList = new ArrayList<>();
        if (fileList.size() > 0) {
            for (File file : fileList) {
                LocalResource localResource = new LocalResource();
                localResource.resource_name = file.getName();
                //判断资源路径格式
                String path = file.getAbsolutePath();
                String local = path;
                if (!path.startsWith("file://")) {
                    local = "file://" + path;
                }
                LocalFilesystemURL filePath = FileUtils.getFilePlugin().resolveNativeUri(Uri.parse(local));
                if (filePath != null) {
                    local = filePath.toString();
                }
                localResource.rel_path = local;
                localResource.resourceType = getResourceType(localResource.rel_path);

                String fileName = file.getName();
                String r = fileName.substring(fileName.lastIndexOf(".") + 1);
                localResource.file_extension = r;
                //时间格式问题，转换为s
                localResource.timeStamp = file.lastModified() / 1000;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
                localResource.date = String.valueOf(sdf.format(new Date(file.lastModified())));
                localResource.size = file.length();
                resourceArrayList.add(localResource);
            }
        }
        return resourceArrayList;
    }

    /**
     * 组合图片
     *
     * @param context Context
     * @return List
     */
    public static List<File> getWhiteBoardMix(Context context) {
        //根据Android版本选择地址
        File exterFile = null;
        // Below KitKat, or without external storage, exterFile stays null and an empty list is returned.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            exterFile = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        }
        if (exterFile == null) {
            return new ArrayList<>();
        }
        // Creates the directory if it is missing, so the walk below finds a directory instead of
        // returning null.
        exterFile.mkdirs();
        //只保留WhiteBoardMix目录下的文件
        FileFilter orderOfImgFileFilter = new LocalResourceUtils.CategoryFileFilter(IMG_SUFFIX_ARRAY, "WhiteBoardMix");
        // Because parentDir is set, the filter accepts any file whose absolute path contains
        // "WhiteBoardMix"; the image suffixes passed in are not consulted.
        List<File> fileList = LocalResourceUtils.listFilesInDirWithFilter(exterFile, orderOfImgFileFilter, true);
        if (fileList != null) {
            //同步返回数据
            return fileList;
        }
        return new ArrayList<>();
    }

    /**
     * 更新
     *
     * @param context
     * @param resourceType
     * @param oldPath
     * @param newPath
     * @return
     */
    public static int updateLocalResource(Context context, ResourceType resourceType, String oldPath, String newPath) {
        // Returns -1 for a null context, an empty path or an update that throws. Otherwise it
        // returns the number of MediaStore rows whose DATA equalled oldPath, which is 0 when none
        // match.
        if (context != null && !TextUtils.isEmpty(oldPath) && !TextUtils.isEmpty(newPath)) {
            int updateResult = -1;
            ContentResolver mContentResolver = context.getContentResolver();
            ContentValues mContentValues = new ContentValues();
            // Both the stored path and the display name move to the new file; for example, newPath
            // "/sdcard/b.mp4" sets DISPLAY_NAME to "b.mp4".
            mContentValues.put(MediaStore.MediaColumns.DATA, newPath);
            mContentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(newPath).getName());
            //更新源数据
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // IMAGE and IMAGE_LIST use the images table, and VIDEO and AUDIO use their own; every
            // other type keeps the images URI set above.
            switch (resourceType) {
                case IMAGE:
                case IMAGE_LIST:
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    break;
                case VIDEO:
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    break;
                case AUDIO:
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    break;
            }
            try {
                // Any exception from the provider is mapped to -1 rather than thrown.
                updateResult = mContentResolver.update(uri, mContentValues,
                        MediaStore.Images.ImageColumns.DATA + " = ?",
                        new String[]{oldPath});
            } catch (Exception ex) {
                updateResult = -1;
            }
            return updateResult;
        }
        return -1;
    }

    /**
     * 获取整体资源
     *
     * @param context
     * @param uri
     * @return List
     */
    public static List<LocalResource> buildLocalResource(Context context, Uri uri, ResourceType resourceType) {
        // Rows come newest-modified first, with ties broken by descending _ID; a null cursor
        // yields an empty list.
        ContentResolver mContentResolver = context.getContentResolver();
        Cursor mCursor = mContentResolver
                .query(uri,
                        new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.SIZE, MediaStore.Images.ImageColumns.MIME_TYPE,
                                MediaStore.Images.ImageColumns.TITLE, MediaStore.Images.ImageColumns.DATE_MODIFIED},
                        null,
                        null,
                        MediaStore.Files.FileColumns.DATE_MODIFIED + " desc, "
                                + MediaStore.Files.FileColumns._ID + " desc");

        List<LocalResource> resourceList = new ArrayList<>();
        if (mCursor != null) {
            int data_col = mCursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            int modified_col = mCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED);
            int display_name = mCursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
            int name_size = mCursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
            while (mCursor.moveToNext()) {
                String path = mCursor.getString(data_col);
                try {
                    // On API 21 and above, files on removable storage are skipped. A path the
                    // check cannot handle, including a null DATA value, throws, and that row is
                    // skipped too.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (Environment.isExternalStorageRemovable(new File(path))) {
                            //外存卡,舍弃
                            continue;
                        }
                    }
                } catch (Exception ex) {
                    continue;
                }
                String timeStamp = mCursor.getString(modified_col);
                String displayName = mCursor.getString(display_name);
                long size = mCursor.getLong(name_size);

                LocalResource resource = new LocalResource();
                resource.resourceType = resourceType;
                resource.resource_name = displayName;
                resource.rel_path = path;
                String fileName = path;
                // The extension is cut from the full path, so a dot-less file inside a dotted
                // folder, such as "/a.b/clip", gives "b/clip".
                String r = fileName.substring(fileName.lastIndexOf(".") + 1);
                resource.file_extension = r;
                //视频只保留mp4，音频只保留mp3
                if ((resourceType == ResourceType.VIDEO && !resource.file_extension.equalsIgnoreCase("mp4"))
                        || (resourceType == ResourceType.AUDIO && !resource.file_extension.equalsIgnoreCase("mp3"))
                ) {
                    // Example: VIDEO rows "a.MP4" and "b.mkv" keep the first, since the check
                    // ignores case, and drop the second. Types other than VIDEO and AUDIO keep
                    // every row.
                    continue;
                }
                resource.size = mCursor.getLong(name_size);
                // DATE_MODIFIED is in seconds, so timeStamp stays in seconds and the Date needs it
                // multiplied by 1000.
                resource.timeStamp = Long.valueOf(timeStamp);
                resource.date = String.valueOf(sdf.format(new Date(Long.valueOf(timeStamp) * 1000)));

                resourceList.add(resource);
            }
            mCursor.close();
        }
        return resourceList;
    }

    /**
     * 获取整体资源
     *
     * @param context
     * @param uri
     * @return List
     */
    public static List<LocalResource> buildCordovaResource(Context context, Uri uri, ResourceType resourceType, String endswith) {
        ContentResolver mContentResolver = context.getContentResolver();
        Cursor mCursor = mContentResolver
                .query(uri,
                        new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Video.VideoColumns.SIZE, MediaStore.Video.VideoColumns.MIME_TYPE,
                                MediaStore.Video.VideoColumns.TITLE, MediaStore.Video.VideoColumns.DATE_MODIFIED, MediaStore.Video.VideoColumns.DURATION},
                        null,
                        null,
                        MediaStore.Files.FileColumns.DATE_MODIFIED + " desc, "
                                + MediaStore.Files.FileColumns._ID + " desc");

        List<LocalResource> resourceList = new ArrayList<>();
        if (mCursor != null) {
            int data_col = mCursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            int modified_col = mCursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_MODIFIED);
            int del_time = mCursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);
            int display_name = mCursor.getColumnIndex(MediaStore.Video.VideoColumns.DISPLAY_NAME);
            int name_size = mCursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
            while (mCursor.moveToNext()) {
                String path = mCursor.getString(data_col);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (Environment.isExternalStorageRemovable(new File(path))) {
                            //外存卡,舍弃
                            continue;
                        }
                    }
                } catch (Exception ex) {
                    continue;
                }
                String timeStamp = mCursor.getString(modified_col);
                String displayName = mCursor.getString(display_name);
                int msDuration = mCursor.getInt(del_time);

                LocalResource resource = new LocalResource();
                resource.resourceType = resourceType;
                resource.resource_name = displayName;
                //判断资源路径格式
                String local = path;
                if (!path.startsWith("file://")) {
                    local = "file://" + path;
                }
                LocalFilesystemURL filePath = FileUtils.getFilePlugin().resolveNativeUri(Uri.parse(local));
                if (filePath != null) {
                    local = filePath.toString();
                }
                resource.rel_path = local;
                String fileName = path;
                String r = fileName.substring(fileName.lastIndexOf(".") + 1);
                resource.file_extension = r;
                //扩展名和指定后缀都不匹配时跳过
                if ((resourceType == ResourceType.VIDEO && !resource.file_extension.equalsIgnoreCase("mp4") && !path.endsWith(endswith))
                        || (resourceType == ResourceType.AUDIO && !resource.file_extension.equalsIgnoreCase("mp3") && !path.endsWith(endswith))
                ) {
                    // A VIDEO row survives if its extension is mp4 in any case, or if the raw path
                    // ends exactly with endswith. From SelectFilePlugin, endswith is ".mp4", so
                    // "x.avi" is dropped and "x.Mp4" kept; AUDIO works the same way with mp3.
                    continue;
                }
                resource.size = mCursor.getLong(name_size);
                resource.timeStamp = Long.valueOf(timeStamp);
                resource.date = String.valueOf(sdf.format(new Date(Long.valueOf(timeStamp) * 1000)));
                resource.msDuration = msDuration;
                resourceList.add(resource);
            }
            mCursor.close();
        }
        return resourceList;
    }

    /**
     * 收起键盘
     *
     * @param context
     */
    public static void hideKeyBoard(Context context, View v) {
        // A null context returns quietly, but v must not be null, since its window token is read.
        if (context == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * 根据后缀名获取资源类型
     *
     * @param sourceUrl
     * @return
     */
    public static ResourceType getResourceType(String sourceUrl) {
        // Only the lowercased text after the last dot decides. "/sdcard/Report.PDF" gives PDF and
        // "movie.mkv" gives VIDEO. "archive.tar.gz" gives UNKNOWN, and so does "/a.b/readme",
        // whose suffix is "b/readme".
        if (TextUtils.isEmpty(sourceUrl)) {
            return ResourceType.UNKNOWN;
        }
        //取后缀名
        int index = sourceUrl.lastIndexOf(".");
        if (index == -1) {
            return ResourceType.UNKNOWN;
        }
        String suffix = sourceUrl.substring(index + 1);
        switch (suffix.toLowerCase()) {
            case "ppt":
                return ResourceType.PPT;
            case "pptx":
                return ResourceType.PPTX;
            case "doc":
                return ResourceType.DOC;
            case "docx":
                return ResourceType.DOCX;
            case "xls":
                return ResourceType.XLS;
            case "xlsx":
                return ResourceType.XLSX;
            case "pdf":
                return ResourceType.PDF;
            case "txt":
                return ResourceType.TXT;
            case "ggb":
                return ResourceType.GGB;
            case "apk":
                return ResourceType.APK;
            case "mp4":
            case "wmv":
            case "rmvb":
            case "3gp":
            case "avi":
            case "mkv":
            case "flv":
            case "swf":
            case "ewf":
                return ResourceType.VIDEO;
            case "wav":
            case "midi":
            case "ogg":
            case "mp3":
                return ResourceType.AUDIO;
            case "jpeg":
            case "jpg":
            case "tiff":
            case "png":
            case "bmp":
            case "gif":
                return ResourceType.IMAGE;
            default:
                return ResourceType.UNKNOWN;
        }
    }


    //将指定的目标目录中过滤出所需要的文件
    public static List<File> listFilesInDirWithFilter(File dir, FileFilter fileFilter, boolean recursive) {
        // Returns null when dir is null, missing or not a directory, and an empty list when it has
        // no entries or cannot be listed. Otherwise it returns the matches in listing order, depth
        // first.
        if (!LocalResourceUtils.isDir(dir)) {
            return null;
        }
        List<File> allFiles = new ArrayList<File>();
        File[] list = dir.listFiles();
        if (list == null || list.length == 0) {
            return allFiles;
        }
        for (File f : list) {
            if (fileFilter.accept(f)) {
                allFiles.add(f);
            }
            // With recursive set, every subdirectory is descended whether or not the filter
            // accepted it; each directory is offered to the filter before its contents.
            if (recursive && f.isDirectory()) {
                allFiles.addAll(LocalResourceUtils.listFilesInDirWithFilter(f, fileFilter, true));
            }
        }
        return allFiles;
    }

    public static boolean isDir(File f) {
        return f != null && f.exists() && f.isDirectory();
    }

    /**
     * Matches by path substring when parentDir is non-empty, and otherwise by lowercase suffix;
     * directories never match.
     */
    public static class CategoryFileFilter implements FileFilter {

        private String[] suffixArray;
        private String parentDir;

        public CategoryFileFilter(String[] suffixArray, String parentDir) {
            this.suffixArray = suffixArray;
            this.parentDir = parentDir;
        }

        public CategoryFileFilter(String[] suffixArray) {
            this.suffixArray = suffixArray;
            // An empty parentDir makes accept use suffix matching.
            this.parentDir = "";
        }

        @Override
        public boolean accept(File file) {
            if (file.isDirectory()) {
                return false;
            }
            // The substring can appear anywhere in the path, so a folder named "XWhiteBoardMixY"
            // also matches.
            if (!TextUtils.isEmpty(parentDir)) {
                return file.getAbsolutePath().contains(parentDir);
            }
            for (String suffix : suffixArray) {
                // The path is lowercased but the suffix is not: ".pdf" matches "/sdcard/Book.PDF",
                // while ".PDF" matches nothing.
                if (file.getAbsolutePath().toLowerCase().endsWith(suffix)) {
                    return true;
                }
            }
            return false;
        }
    }
}
