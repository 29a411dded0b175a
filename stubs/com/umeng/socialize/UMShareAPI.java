/* Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry serves; a share service is not rebuilt.
 * Only the members the app calls. A share is handed to the platform's app as an ACTION_SEND intent (when that app is
 * installed) and answered through the UMShareListener as the SDK would. */
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {
    private static UMShareAPI instance;

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    /**
     * Empty here; the SDK passes results on to shares.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void release() {
    }
}
