/*
 * Identifies the device and keeps a check record for it in a hidden file on external storage.
 * isYouXuePai decides the source of the ids: on matching devices a class loaded by reflection from
 * the system jar, otherwise a generated UUID plus Build.MODEL. loadSystemLibrary fills the ids
 * lazily into static fields under the class lock. repair writes both ids and a flag from genFlag
 * to the file, and check reads it back and compares the ids and the flag. On other devices both
 * skip the file and set productID to the empty string.
 */
package com.veldatix.device;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.veldatix.base.utils.device.DeviceUuidFactory;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class DeviceInfo {
	private static final String KEY = "";
	private static final String FILE_NAME = "/.ebag_device_info";
	private static final String NOAHEDU_JAR = "/system/framework/com.noahedu.jar";
	private static Class<?> clsSystemLibrary;
	private static String productID;
	private static String productName;

	/**
	 * True when the jar file exists or the named package is installed; a missing package makes
	 * getPackageInfo throw, which is logged and falls through to false.
	 */
	private static boolean isYouXuePai(Context ctx) {
		try {
			// 通过判断系统是否有com.noahedu.jar文件来判断友学拍
			File file = new File(NOAHEDU_JAR);
			if (file.exists()) {
				return true;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		try {
			ctx.getPackageManager().getPackageInfo("com.noahedu.application.np2600.noahime", 0);
			return true;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}

	/**
	 * 修复文件
	 * 
	 * @param ctx
	 *            Context 对象
	 * @return 非友学拍设备返回true, 写入文件后返回false
	 * @throws Throwable
	 */
	public static boolean repair(Context ctx) throws Throwable {
		if (!isYouXuePai(ctx)) {
			productID = "";
			productName = Build.MODEL;
			return true;
		}
		String product_id = getProductID(ctx);
		String product_name = getProductName(ctx);
		File path = new File(Environment.getExternalStorageDirectory(), FILE_NAME);
		JSONObject obj = new JSONObject();
		obj.put("productID", product_id);
		obj.put("productName", product_name);
		// The flag is computed over the concatenated id and name, so for id "A" and name "B" it
		// covers "AB" and editing either stored field makes check reject the file.
		obj.put("flag", genFlag(product_id + product_name));
		FileOutputStream fos = new FileOutputStream(path);
		fos.write(obj.toString().getBytes());
		fos.close();
		return false;
	}

	/**
	 * 检测文件是否正常
	 * 
	 * @param ctx
	 *            Context 对象
	 * @return 文件正常返回true, 文件异常返回false
	 * @throws Throwable
	 */
	public static boolean check(Context ctx) throws Throwable {
		if (!isYouXuePai(ctx)) {
			// Setting productID here makes it non-null, so later getProductID calls return this
			// value and never load the library.
			productID = "";
			productName = Build.MODEL;
			return true;
		}
		String product_id = getProductID(ctx);
		String product_name = getProductName(ctx);
		File path = new File(Environment.getExternalStorageDirectory(), FILE_NAME);
		// A missing, unreadable or empty file counts as abnormal, so the caller can run repair.
		if (!path.exists() || !path.canRead() || path.length() <= 0) {
			return false;
		}
		FileInputStream fis = new FileInputStream(path);
		byte[] buffer = new byte[1024];
		int readlen = fis.read(buffer);
		fis.close();
		String text = null;
		try {
			text = new String(buffer, 0, readlen, "UTF-8");
			JSONObject obj = new JSONObject(text);
			String _product_id = obj.optString("productID", "");
			String _product_name = obj.optString("productName", "");
			String flag = obj.optString("flag", "");
			// Stored fields must equal the live values and the flag must match one recomputed from
			// the stored fields; a JSON error lands in the catch and yields false.
			if (product_id.equals(_product_id) && product_name.equals(_product_name) && check(flag, _product_id + _product_name)) {
				return true;
			}
		} catch (Throwable t) {
		}
		return false;
	}

	/**
	 * Recomputes the flag the same way genFlag does and compares the strings; any error gives
	 * false.
	 */
	private static boolean check(String flag, String etext) {
		try {
			byte[] skey = etext.getBytes();
			byte[] ekey = KEY.getBytes();
			byte[] b = new byte[skey.length];
			for (int i = 0; i < skey.length; i++) {
				b[i] = (byte) ((skey[i] ^ ekey[i]) & 0xff);
			}
			return flag.equals(Base64.encodeToString(b, Base64.NO_WRAP));
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}

	/**
	 * XORs each text byte with the KEY byte at the same index, then Base64 with NO_WRAP so the
	 * flag stays one line in the JSON; any error returns an empty string.
	 */
	private static String genFlag(String etext) {
		try {
			byte[] skey = etext.getBytes();
			byte[] ekey = KEY.getBytes();
			byte[] b = new byte[skey.length];
			for (int i = 0; i < skey.length; i++) {
				b[i] = (byte) ((skey[i] ^ ekey[i]) & 0xff);
			}
			return Base64.encodeToString(b, Base64.NO_WRAP);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return "";
	}

	private static synchronized void loadSystemLibrary(Context ctx) {
		// 先获取uuid
		productID = new DeviceUuidFactory(ctx).getDeviceUuid().toString();
		productName = Build.MODEL;
		if (!isYouXuePai(ctx)) {
			Log.e("DeviceInfo", "productID=" + productID + ", productName=" + productName);
			return;
		}
		try {
			if (clsSystemLibrary == null) {
				File cacheDir = ctx.getCacheDir();
				DexClassLoader classLoader = new DexClassLoader(NOAHEDU_JAR, cacheDir.getAbsolutePath(), null, ClassLoader.getSystemClassLoader());
				clsSystemLibrary = classLoader.loadClass("com.noahedu.system.SystemLibrary");
			}

			// Static methods called by reflection; the receiver passed to invoke is ignored for
			// them.
			String product_id = (String) clsSystemLibrary.getMethod("getProductID").invoke(clsSystemLibrary);
			String product_name = (String) clsSystemLibrary.getMethod("getProductName").invoke(clsSystemLibrary);
			// If either value is null both fallbacks are kept, so id and name always come from the
			// same source.
			if (product_name == null || product_id == null) {
				return;
			}
			productID = product_id;
			productName = product_name;
			Log.e("DeviceInfo", "productID=" + productID + ", productName=" + productName);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}


	/**
	 * 获取ProductID 友学拍获取ProductID的方法 UUID工厂获取ProductID
	 * 
	 * @param ctx
	 * @return
	 */
	public synchronized static String getProductID(Context ctx) {
		if (productID == null) {
			loadSystemLibrary(ctx);
		}
		return productID;
	}

	public synchronized static String getProductName(Context ctx) {
		if (productName == null) {
			loadSystemLibrary(ctx);
		}
		return productName;
	}
	
	/**
	 * 获取设备型号
	 * @param ctx
	 * @return
	 */
	public static String getProductModel(Context ctx){
		return Build.MODEL;
	}
}
