/*
 * Static helpers for the editor: building server base URLs from the mutable WORK_MODE, reading and
 * writing whole text files, copying a raw resource to disk, and reading package version,
 * connectivity and device details. It also creates nested folders under the app's external cache.
 * The URL builders read WORK_MODE on every call, so changing it switches hosts at once; in IP mode
 * setIpAddress has to be called before the URL builders. getKnowDir builds on getCacheDir, which
 * builds on getMainDir; each step appends to the previous path and creates any missing folders.
 */
package com.veldatix.editor.tool;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

public class UtilTool {
	/**
	 * Selects the host used by the URL builders and is read on every call, so a change affects
	 * later URLs at once; any value other than release or ip is spliced into the host name.
	 */
	public static String WORK_MODE = "release"; // t dev test release ip
	public static final String RELEASE_MODE = "release";
	public static final String IP_MODE = "ip";
	public static final String TEST_MODE = "test";
	public static final String DEV_MODE = "dev";
	public static final String T_MODE = "t";
	public static final int HEAD_HEIGHT = 120; //the height
	public static final int HEAD_WIDTH = 120;  //the width

	public static String getDcomUrl() {
		if (WORK_MODE.equals(RELEASE_MODE))
			return "http://e.portal.example";
		return "http://e." + WORK_MODE + ".portal.example";
	}

	/**
	 * TODO(get the api url)
	 * @return (the api url)
	 */
	public static String getApiUrl() {
		// IP mode skips host names and uses serverIpAddress with serverHttpPort, so setIpAddress
		// must have been called first.
		if (WORK_MODE.equals(IP_MODE))
			return "http://" + serverIpAddress + ":" + serverHttpPort;
		if (WORK_MODE.equals(RELEASE_MODE))
			return "http://api.app.learnsite.example";
		return "http://api.app." + WORK_MODE + ".learnsite.example";
	}

	/**
	 * TODO(get the file url)
	 * @return (file url)
	 */
	public static String getFileUrl() {
		if (WORK_MODE.equals(IP_MODE))
			return "http://" + serverIpAddress + ":" + serverFilePort;
		if (WORK_MODE.equals(RELEASE_MODE))
			return "http://file.api.learnsite.example";
		if (WORK_MODE.equals(T_MODE))
			return "http://file.api.t.learnsite.example";
		return "http://file.app." + WORK_MODE + ".learnsite.example";
	}

	/**
	 * Used only in IP mode; the file port differs from the HTTP port, so API and file requests
	 * reach different ports on the same host.
	 */
	private static String serverIpAddress = "";
	private static String serverHttpPort = "9999";
	private static String serverFilePort = "10000";

	public static final String API_WEIKE_ADD = "/api/?q=json/classroom/weike/add&info=";// the weike add
	public static final String API_WEIKE_ADDDCOM = "/api/?q=json/apps/Weike/save&info=";

	public static final String API_UPLOAD_PHOTO = "/api/?q=json/common/android_upload&info=";// upload photo or mp3
	public static final String API_GET_KPoint = "/api/?q=json/apps/Weike/kpoint&info=";// get KPoint
	public static final String API_GET_SUBJECT = "/api/?q=json/apps/Weike/schoolsubject&info=";// get subject
	public static final String API_S8S_PLAY = "/api/?q=json/s8s/play&info=";
	public static final String API_S8S_ADD = "/api/?q=json/s8s/add";

	public static final String API_GET_WEIKE_TYPE = "/apiv5/index.php?r=resource/category/ResourceTitle&info&main_category_id=11&type=1";
	//get weike type


	public static final String YXB_TYPE = "type";
	public static final String YXB_PARAM = "param";

	public static final String IMG_SUFFIX = ".jpg";
	public static final String IMG_SMALL = "-small.jpg";
	public static final String MP3_NAME = "askrecord.mp3";//record mp3

	public static final String TMP_IMG_FILE_NAME = "youxuebang.jpg";//weike head
	private static final String MAIN_DIR = ".yxb/";
	public static final String PRESET_DIR = "preset/";

	/**
	 * Filled by the first getMachineMode call and returned as-is afterwards.
	 */
	private static String machine_model;
	public static boolean testMode = false;

	//set the server ip
	public static void setIpAddress(String ip) {
		serverIpAddress = ip;
	}

	//read the file
	public static String readFile(String name) {
		// Returns "" both when the file is missing and when reading throws, so callers cannot tell
		// an empty file from a failed read.
		File file = new File(name);
		if (file.exists()) {
			FileInputStream in = null;
			ByteArrayOutputStream out = null;
			try {
				out = new ByteArrayOutputStream();
				in = new FileInputStream(file);
				byte[] buffer = new byte[8192];
				int count = 0;
				// Copies in 8192-byte chunks until read returns -1 at end of stream; the bytes are
				// decoded once at the end with the platform default charset.
				while ((count = in.read(buffer, 0, 8192)) != -1) {
					out.write(buffer, 0, count);
				}
				out.flush();
				return out.toString();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Each stream is closed in its own try, so a failure closing one does not skip the
				// other; close errors are ignored.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return "";
	}

	//write data inside file
	public static void writeFile(String name, String src) {
		// FileOutputStream without append replaces any existing content, and getBytes uses the
		// platform default charset; only IOException is caught, so a null src throws
		// NullPointerException to the caller.
		File file = new File(name);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(src.getBytes());
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	//get the curr version code
	public static int getCurrVersionCode(Context context) {
		// Stays 0 when the package lookup throws NameNotFoundException.
		int versionCode = 0;
		try {
			PackageInfo pia = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = pia.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}

	//get the versionName
	public static String getCurrVersionName(Context context) {
		String versionName = "";
		try {
			PackageInfo pia = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pia.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}

	//delete file
	public final static void deleteFile(File f) {
		// Children are deleted first because File.delete removes a directory only when it is
		// empty; the result of delete is ignored.
		if (f.isDirectory()) {
			File[] childFile = f.listFiles();
			for (int i = 0; i < childFile.length; i++) {
				deleteFile(childFile[i]);
			}
		}
		f.delete();
	}

	//get the machine mode
	public static String getMachineMode() {
		if (machine_model != null) {
			return machine_model;
		}
		// Locale.CHINA fixes the case mapping so the cached value does not depend on the device
		// locale.
		String mode = Build.MODEL.toUpperCase(Locale.CHINA);
		DDebug.debugLog("mode = " + mode);
		machine_model = mode;
		return machine_model;
	}

	//check the network
	public final static boolean isConnected(Context context) {
		boolean net = false;
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return net;
		}
		NetworkInfo[] info = manager.getAllNetworkInfo();
		if (info == null) {
			return net;
		}
		// Returns true as soon as any network reports CONNECTED; it returns false when the service
		// or the list is unavailable.
		for (int i = 0; i < info.length; i++) {
			if (info[i].getState() == NetworkInfo.State.CONNECTED) {
				net = true;
				break;
			}
		}
		return net;
	}

	/**
	 * Copies the raw resource with the given id to path/filename, returning true on success and
	 * false after printing any exception.
	 */
	public static boolean writeFileData(int id, String path, String filename, Context context) {
		try {
			DataInputStream in = new DataInputStream(context.getResources().openRawResource(id));
			DataOutputStream out = new DataOutputStream(new FileOutputStream(path + "/" + filename));
			System.out.println("----dat = " + in.available());
			byte[] buffer = new byte[1024 * 4 + 96];

			int read;
			do {
				read = in.read(buffer);
				out.write(buffer, 0, read);
			} while (in.available() != 0);

			out.flush();
			out.close();
			in.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	//the sd dir
	public final static String getMainDir(Context context) {
		File fext = context.getExternalCacheDir();
		String buf = fext + File.separator + MAIN_DIR + ".nomedia";
		File path = new File(buf);
		if (!path.exists()) {
			path.mkdirs();
		}
		return buf;
	}

	/**
	 * Returns null when the folder neither exists nor can be created; getKnowDir passes that null
	 * on.
	 */
	public final static String getCacheDir(Context context) {
		context.getExternalCacheDir();
		String buf = getMainDir(context);
		if (null == buf) {
			return null;
		}
		buf = buf + "cache/";
		File file = new File(buf);
		if (file.exists()) {
			return buf;
		}
		if (file.mkdirs()) {
			return buf;
		} else {
			return null;
		}
	}

	public final static String getKnowDir(Context context) {
		File fext = context.getExternalCacheDir();
		// Returns null early when the external cache directory is unavailable.
		if (null == fext) {
			return null;
		}
		String buf = getCacheDir(context);
		if (null == buf) {
			return null;
		}
		buf = buf + "know/";
		File file = new File(buf);
		if (file.exists()) {
			return buf;
		}
		if (file.mkdirs()) {
			return buf;
		} else {
			return null;
		}
	}

	//get my local mac
	public final static String getMacAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String macAddress = wifiInfo.getMacAddress();
		return macAddress;
	}

	//create the uuid
	public static String createUUID() {
		// Joins a random UUID and the current time in milliseconds with "_" and returns
		// MD5.getMD5String of that string.
		return MD5.getMD5String(UUID.randomUUID().toString() + "_" + System.currentTimeMillis());
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 11 dp at density 1.5 gives
		// 16.5 + 0.5 = 17.0, which returns 17.
		return (int) (dpValue * scale + 0.5f);
	}
}
