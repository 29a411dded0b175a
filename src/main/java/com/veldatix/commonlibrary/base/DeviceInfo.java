/*
 * Works out a product ID and product name for the device and keeps a JSON marker file on external
 * storage that ties them together. On devices where isYouXuePai finds the framework jar or the
 * listed package, loadSystemLibrary reads both values by reflection from a SystemLibrary class.
 * Otherwise it uses a UUID from DeviceUuidFactory and Build.MODEL. getProductID and getProductName
 * fill the shared static fields lazily. repair writes the ID, the name and a flag from genFlag to
 * the file, and check reads the file back and compares all three; getSystemVersion and readFile
 * read plain text files.
 */
package com.veldatix.commonlibrary.base;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.veldatix.base.utils.device.DeviceUuidFactory;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class DeviceInfo {
    /**
     * Filled lazily by loadSystemLibrary, but repair and check overwrite productID and productName
     * with an empty ID and Build.MODEL on devices where isYouXuePai is false.
     */
    private static String productID;
    private static String productName;
    private static String sSysVersion;

    /**
     * Resolved against the external storage root by repair and check; the leading dot keeps the
     * file out of default directory listings.
     */
    private static final String FILE_NAME = "/.ebag_device_info";
    private static final String KEY = "";
    private static final String NOAHEDU_JAR = "/system/framework/com.noahedu.jar";

    /**
     * Returns true as soon as the jar file exists. Otherwise it asks PackageManager for the named
     * package; a lookup failure lands in the catch and leaves the result false. Exceptions from
     * the file check are swallowed so that the package lookup still runs.
     */
    private static boolean isYouXuePai(Context ctx) {
        boolean isYouXuePai = false;
        try {
            isYouXuePai = new File(NOAHEDU_JAR).exists();
            if (isYouXuePai)
                return isYouXuePai;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            ctx.getPackageManager().getPackageInfo("com.noahedu.application.np2600.noahime", 0);
            isYouXuePai = true;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return isYouXuePai;
    }

    /**
     * Writes the marker file and returns false only on isYouXuePai devices. On other devices it
     * just sets the fields and returns true without touching storage. Write errors propagate to
     * the caller as exceptions.
     */
    public static boolean repair(Context context) throws Throwable {
        if (!isYouXuePai(context)) {
            productName = Build.MODEL;
            productID = "";
            return true;
        }
        String baseProductID = getProductID(context);
        String baseProductName = getProductName(context);
        File toFile = new File(Environment.getExternalStorageDirectory(), FILE_NAME);
        JSONObject json = new JSONObject();
        json.put("productID", baseProductID);
        json.put("productName", baseProductName);
        // The flag covers the ID and name joined with no separator, the same string that check
        // rebuilds from the file's fields.
        json.put("flag", genFlag(baseProductID + baseProductName));
        FileOutputStream fos = new FileOutputStream(toFile);
        fos.write(json.toString().getBytes());
        fos.close();
        return false;
    }

    /**
     * Returns true at once on non-isYouXuePai devices and false when the file is missing,
     * unreadable or empty. Otherwise it returns true only when the stored ID and name equal the
     * live ones and the stored flag matches one recomputed from them. Parse errors give false, but
     * errors while opening or reading the file propagate.
     */
    public static boolean check(Context context) throws Throwable {
        if (!isYouXuePai(context)) {
            productName = Build.MODEL;
            productID = "";
            return true;
        }
        String baseProductID = getProductID(context);
        String baseProductName = getProductName(context);
        File toFile = new File(Environment.getExternalStorageDirectory(), FILE_NAME);
        if (!toFile.exists() || !toFile.canRead() || toFile.length() <= 0) {
            return false;
        }
        FileInputStream fis = new FileInputStream(toFile);
        // One read of at most 1024 bytes, so only that much of the file is parsed.
        byte[] buf = new byte[1024];
        int count = fis.read(buf);
        fis.close();
        try {
            // The earlier length check keeps count from being -1 here.
            String s = new String(buf, 0, count, "UTF-8");
            JSONObject json = new JSONObject(s);
            String filePID = json.optString("productID", "");
            String filePName = json.optString("productName", "");
            String flag = json.optString("flag", "");
            // optString turns missing keys into empty strings, which then fail the equality tests
            // unless the live value is also empty.
            return baseProductID.equals(filePID) && baseProductName.equals(filePName) && check(flag, filePID + filePName);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Recomputes the flag with the same XOR and Base64 steps as genFlag and compares the two
     * strings; any exception gives false.
     */
    private static boolean check(String flag, String baseProduct) {
        try {
            byte[] productBytes = baseProduct.getBytes();
            byte[] keyBytes = KEY.getBytes();
            byte[] dest = new byte[productBytes.length];
            for (int i = 0; i < productBytes.length; i++) {
                dest[i] = (byte) ((productBytes[i] ^ keyBytes[i]) & 0xFF);
            }
            String result = Base64.encodeToString(dest, Base64.NO_WRAP);
            return flag.equals(result);
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    /**
     * XORs each byte of baseProduct's default-charset encoding with the KEY byte at the same
     * index, then Base64-encodes the result with NO_WRAP so no line breaks end up in the JSON; any
     * exception returns "".
     */
    private static String genFlag(String baseProduct) {
        try {
            byte[] productBytes = baseProduct.getBytes();
            byte[] keyBytes = KEY.getBytes();
            byte[] dest = new byte[productBytes.length];
            for (int i = 0; i < productBytes.length; i++) {
                dest[i] = (byte) ((productBytes[i] ^ keyBytes[i]) & 0xFF);
            }
            return Base64.encodeToString(dest, Base64.NO_WRAP);
        } catch (Throwable t) {
            t.printStackTrace();
            return "";
        }
    }

    /**
     * Sets a DeviceUuidFactory UUID and Build.MODEL as defaults first, so each getter has a value
     * even when both reflective attempts fail. Synchronized because it writes both shared fields.
     */
    private synchronized static void loadSystemLibrary(Context context) {
        productID = new DeviceUuidFactory(context).getDeviceUuid().toString();
        productName = Build.MODEL;
        if (!isYouXuePai(context)) {
            Log.e("DeviceInfo", "productID=" + productID + ", productName=" + productName);
            return;
        }
        // A second attempt, through a DexClassLoader over the jar, runs only when the first one
        // did not return two non-null values.
        boolean success = false;
        try {
            ClassLoader classLoader = ClassLoader.getSystemClassLoader();
            Class<?> cl = classLoader.loadClass("");
            Method m = cl.getMethod("getProductID");
            String tmpPID = (String) m.invoke(clsSystemLibrary);
            m = cl.getMethod("getProductName");
            String tmpPName = (String) m.invoke(clsSystemLibrary);
            // The defaults are replaced only when both values are non-null, so ID and name always
            // come from the same source.
            if (tmpPName != null && tmpPID != null) {
                productID = tmpPID;
                productName = tmpPName;
                Log.e("DeviceInfo", "[1] productID=" + productID + ", productName=" + productName);
                new File(context.getCacheDir(), "").delete();
                success = true;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (success)
            return;

        try {
            // The loaded class is cached in clsSystemLibrary so later calls skip building a new
            // DexClassLoader; the cache directory receives the optimized dex output.
            if (clsSystemLibrary == null) {
                File delDir = context.getCacheDir();
                DexClassLoader dexClassLoader = new DexClassLoader(NOAHEDU_JAR, delDir.getAbsolutePath(), null, ClassLoader.getSystemClassLoader());
                clsSystemLibrary = dexClassLoader.loadClass("com.noahedu.system.SystemLibrary");
            }
            Method m = clsSystemLibrary.getMethod("getProductID");
            String tmpPID = (String) m.invoke(clsSystemLibrary);
            m = clsSystemLibrary.getMethod("getProductName");
            String tmpPName = (String) m.invoke(clsSystemLibrary);
            if (tmpPName != null && tmpPID != null) {
                productID = tmpPID;
                productName = tmpPName;
                Log.e("DeviceInfo", "[2] productID=" + productID + ", productName=" + productName);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * A call to either getter runs loadSystemLibrary, which fills both fields at once.
     */
    public synchronized static String getProductID(Context context) {
        if (productID == null)
            loadSystemLibrary(context);
        return productID;
    }

    public synchronized static String getProductName(Context context) {
        if (productName == null)
            loadSystemLibrary(context);
        return productName;
    }

    public static String getProductModel(Context ctx) {
        return Build.MODEL;
    }

    /**
     * Cached after the first read; because readFile returns "" on failure, a missing file caches
     * an empty version and is never read again.
     */
    public static synchronized String getSystemVersion() {
        if (sSysVersion == null) {
            sSysVersion = readFile("/system/.version").trim();
        }
        return sSysVersion;
    }

    /**
     * Reads the whole file through a 1 KB buffer and decodes it as UTF-8. Any exception is logged
     * and "" is returned, and the finally block closes both streams on every path.
     */
    public static String readFile(String path) {
        FileInputStream input = null;
        ByteArrayOutputStream output = null;
        try {
            input = new FileInputStream(path);
            output = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            int read;
            while ((read = input.read(buff)) > 0) {
                output.write(buff, 0, read);
            }
            output.flush();
            return output.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    private static Class<?> clsSystemLibrary = null;
}
