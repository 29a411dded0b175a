/* Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry serves; a share service is not rebuilt.
 * Only the members the app calls. A share is handed to the platform's app as an ACTION_SEND intent (when that app is
 * installed) and answered through the UMShareListener as the SDK would. */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ("com.tencent.mobileqq"), QZONE("com.tencent.mobileqq"), WEIXIN("com.tencent.mm"), WEIXIN_CIRCLE("com.tencent.mm"),
    SINA("com.sina.weibo");

    public final String packageName;

    SHARE_MEDIA(String packageName) {
        this.packageName = packageName;
    }

    public SnsPlatform toSnsPlatform() {
        SnsPlatform platform = new SnsPlatform();
        platform.mPlatform = this;
        return platform;
    }

    public static class SnsPlatform {
        public SHARE_MEDIA mPlatform;
    }
}
