/* Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry serves; a share service is not rebuilt.
 * Only the members the app calls. A share is handed to the platform's app as an ACTION_SEND intent (when that app is
 * installed) and answered through the UMShareListener as the SDK would. */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.Map;

public class PlatformConfig {
    static final Map<SHARE_MEDIA, String> APP_IDS = new EnumMap<>(SHARE_MEDIA.class);

    public static void setQQZone(String id, String key) {
        APP_IDS.put(SHARE_MEDIA.QQ, id);
        APP_IDS.put(SHARE_MEDIA.QZONE, id);
    }

    public static void setWeixin(String id, String key) {
        APP_IDS.put(SHARE_MEDIA.WEIXIN, id);
        APP_IDS.put(SHARE_MEDIA.WEIXIN_CIRCLE, id);
    }

    public static void setSinaWeibo(String id, String key, String redirectUrl) {
        APP_IDS.put(SHARE_MEDIA.SINA, id);
    }
}
