/*
 * Produces one device UUID per process, shared by every instance through a static volatile field
 * and filled under double-checked locking on the first constructor call. The value is read back
 * from private shared preferences when present. Otherwise it is derived from the secure Android
 * ID, or made random, and then written to preferences so later runs reuse it.
 */
package com.veldatix.base.utils.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.veldatix.base.utils.log.Log;

import java.util.UUID;

public class DeviceUuidFactory {

    private static final String TAG = "DeviceUuidFactory";

    protected static final String PREFS_FILE = "veldatix_device_id";
    protected static final String PREFS_DEVICE_ID = "veldatix_device_id";

    protected static volatile UUID uuid;


    public DeviceUuidFactory(Context context) {
        if (uuid == null) {
            synchronized (DeviceUuidFactory.class) {
                if (uuid == null) {
                    final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
                    // 先从文件中读
                    final String id = prefs.getString(PREFS_DEVICE_ID, null);

                    // A stored string must be in the format UUID.fromString accepts, and it takes
                    // precedence over recomputing.
                    if (id != null) {
                        // Use the ids previously computed and stored in the
                        // prefs file
                        uuid = UUID.fromString(id);

                    } else {
                        // 由androidId生成，已知的通用androidId则随机生成
                        try {
                            final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                            Log.i(TAG, "" + androidId);
                            if (!"9774d56d682e549c".equals(androidId)) {
                                // nameUUIDFromBytes gives an MD5-based type 3 UUID, so the same
                                // Android ID always maps to the same UUID; a null Android ID
                                // throws here and lands in the catch block.
                                uuid = UUID.nameUUIDFromBytes(androidId.getBytes("UTF-8"));
                            } else {
                                uuid = UUID.randomUUID();
                            }

                        } catch (Exception e) {
                            Log.w(TAG, e);

                            try {
                                uuid = UUID.nameUUIDFromBytes("00000000".getBytes("UTF-8"));
                            } catch (Exception e2) {
                                Log.e(e);
                            }
                        }

                        // Write the value out to the prefs file
                        prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).apply();
                    }
                }
            }
        }
    }

    public UUID getDeviceUuid() {
        return uuid;
    }
}
