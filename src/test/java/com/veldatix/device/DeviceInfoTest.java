package com.veldatix.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void deviceWithoutVendorLibraryIsNamedByItsAndroidIdAndModel() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        String id = UUID.nameUUIDFromBytes("0123456789abcdef".getBytes("UTF-8")).toString();

        assertEquals(id, DeviceInfo.getProductID(context));
        assertEquals(Build.MODEL, DeviceInfo.getProductName(context));
        // the other device-info classes share the same id, kept for the next start
        assertEquals(id, com.veldatix.commonlibrary.base.DeviceInfo.getProductID(context));
        assertEquals(id, context.getSharedPreferences("veldatix_device_id", Context.MODE_PRIVATE)
                .getString("veldatix_device_id", null));
    }
}
