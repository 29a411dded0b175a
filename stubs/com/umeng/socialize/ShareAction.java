/* Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry serves; a share service is not rebuilt.
 * Only the members the app calls. A share is handed to the platform's app as an ACTION_SEND intent (when that app is
 * installed) and answered through the UMShareListener as the SDK would. */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class ShareAction {
    private final Activity activity;
    private String text;
    private SHARE_MEDIA platform;
    private ShareContent content;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setShareContent(ShareContent content) {
        this.content = content;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        if (platform == null) {
            if (listener != null) {
                listener.onError(null, new IllegalArgumentException("no platform"));
            }
            return;
        }
        if (listener != null) {
            listener.onStart(platform);
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(platform.packageName).setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (content != null && content.mMedia != null) {
            content.mMedia.putInto(intent);
        }
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            if (listener != null) {
                listener.onError(platform, new IllegalStateException(platform + " is not installed"));
            }
            return;
        }
        activity.startActivity(intent);
        if (listener != null) {
            // Answers right after starting the intent, unlike the SDK, which answers once the
            // platform's app reports back.
            listener.onResult(platform);
        }
    }
}
