/* Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry serves; a share service is not rebuilt.
 * Only the members the app calls. A share is handed to the platform's app as an ACTION_SEND intent (when that app is
 * installed) and answered through the UMShareListener as the SDK would. */
package com.umeng.socialize.media;

import android.content.Intent;

public abstract class BaseMediaObject {
    protected String title;
    protected String description;
    protected UMImage thumb;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }

    /** Puts what is shared into the intent handed to the platform's app. */
    public void putInto(Intent intent) {
        intent.putExtra(Intent.EXTRA_TITLE, title);
        intent.putExtra(Intent.EXTRA_SUBJECT, description);
    }
}
