/*
 * Resolves a device's product ID, product name, model, system version and Android version string,
 * and caches each resolved value in static fields. Product ID and name are first seeded with the
 * persistent UUID from DeviceUuidFactory and the build model. When a framework jar is present on
 * the system partition, they are then replaced by values read through reflection: first through
 * the system class loader, then through a DexClassLoader over that jar. Callers go through the
 * synchronized getters, which load both values together on first use.
 */
package com.veldatix.base.utils.device;

import android.content.Context;
import android.os.Build;

import com.veldatix.base.utils.log.Log;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 设备的一些信息，如设备型号，产品id，系统版本等
 */
public class DeviceInfo {
    private static final String TAG = "DeviceInfo";

    /**
     * Its presence on disk is the only test isYouXuePai makes, and the same path is the dex source
     * for the second reflective lookup.
     */
    private static final String NOAHEDU_JAR = "/system/framework/com.noahedu.jar";

    private static Class<?> clsSystemLibrary;

    private static String productID;
    private static String productName;

    private static String sSysVersion;

    /**
     * The context argument is not read; an exception from the existence check is logged and
     * treated as the jar being absent.
     */
    private static boolean isYouXuePai(Context context) {
        try {
            boolean dev = new File(NOAHEDU_JAR).exists();
            if (dev) {
                return true;
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return false;
    }


    private static synchronized void loadSystemLibrary(Context context) {
        // Set before the device check so both fields hold usable fallbacks even when every
        // reflective lookup below fails.
        productID = new DeviceUuidFactory(context).getDeviceUuid().toString();
        productName = Build.MODEL;

        if (!isYouXuePai(context)) {
            Log.e(TAG, "productID=" + productID
                    + ", productName=" + productName);
            return;
        }

        // First attempt: a class visible to the system class loader. Success also deletes any dex
        // cache left by the second attempt, and a null id or name falls through to that second
        // attempt.
        try {
            Class<?> cls = ClassLoader.getSystemClassLoader().loadClass("com.noahedu.fw.noahsys.util.NoahProduct");
            String id = (String) cls.getMethod("getProductID").invoke(clsSystemLibrary);
            String name = (String) cls.getMethod("getProductName").invoke(clsSystemLibrary);
            if (name != null && id != null) {
                productID = id;
                productName = name;

                Log.d(TAG, "[1] productID=" + productID
                        + ", productName=" + productName);

                // 清理缓存
                new File(context.getCacheDir(), "com.noahedu.dex").delete();
                return;
            }
        } catch (Throwable e) {
            Log.e(TAG, e);
        }

        try {
            // The loaded class is kept in a static field, so the jar is opened and optimized into
            // the cache directory only once per process.
            if (clsSystemLibrary == null) {
                final File dex = context.getCacheDir();
                clsSystemLibrary = new DexClassLoader(NOAHEDU_JAR, dex.getAbsolutePath(),
                        null, ClassLoader.getSystemClassLoader())
                        .loadClass("com.noahedu.system.SystemLibrary");
            }

            final String id = (String) clsSystemLibrary.getMethod("getProductID").invoke(clsSystemLibrary);
            String name = (String) clsSystemLibrary.getMethod("getProductName").invoke(clsSystemLibrary);

            // Both values must be non-null to replace the fallbacks; otherwise the UUID and model
            // stay.
            if (name != null && id != null) {
                productID = id;
                productName = name;

                Log.d(TAG, "[2] productID=" + productID
                        + ", productName=" + productName);
            }
        } catch (Exception e) {
            Log.e(TAG, e);
        }
    }


    /**
     * Reads the whole file as UTF-8 text in 1 KB chunks and returns an empty string on any
     * failure; both streams are closed in finally whether or not reading succeeded.
     */
    private static String readFile(String file) {
        FileInputStream ins = null;
        ByteArrayOutputStream out = null;
        try {
            byte[] buf = new byte[1024];
            int len;
            ins = new FileInputStream(file);
            out = new ByteArrayOutputStream();
            while ((len = ins.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
            return out.toString("UTF-8");

        } catch (Exception e) {
            Log.w(TAG, e);
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    Log.w(TAG, e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.w(TAG, e);
                }
            }
        }
        return "";
    }


    /**
     * loadSystemLibrary fills productID from the UUID before anything else, so one call normally
     * leaves it non-null and later calls return the cached value without reloading; getProductName
     * shares the same load.
     */
    public static synchronized String getProductID(Context context) {
        if (productID == null) {
            loadSystemLibrary(context);
        }
        return productID;
    }

    public static synchronized String getProductName(Context context) {
        if (productName == null) {
            loadSystemLibrary(context);
        }
        return productName;
    }


    public static String getProductModel(Context context) {
        String productModel = Build.MODEL;
        return productModel;
    }

    /**
     * 获取ANOAH系统版本号
     *
     * @return 文件内容
     */
    public static synchronized String getSystemVersion() {
        // A failed read yields "", which is non-null, so the failure is cached and the file is not
        // read again in this process.
        if (sSysVersion == null)
            sSysVersion = readFile("/system/.version").trim();
        return sSysVersion;
    }

    /**
     * No separator is added: a release of "10" gives "Android10".
     */
    public static String getAndroidVersion() {
        return "Android" + android.os.Build.VERSION.RELEASE;
    }
}
