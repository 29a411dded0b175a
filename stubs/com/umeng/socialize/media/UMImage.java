/* Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry serves; a share service is not rebuilt.
 * Only the members the app calls. A share is handed to the platform's app as an ACTION_SEND intent (when that app is
 * installed) and answered through the UMShareListener as the SDK would. */
package com.umeng.socialize.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class UMImage extends BaseMediaObject {
    private final Uri image;

    public UMImage(Context context, int resId) {
        this.image = Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
    }

    public UMImage(Context context, String path) {
        this.image = Uri.fromFile(new File(path));
    }

    @Override
    public void putInto(Intent intent) {
        super.putInto(intent);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, image);
    }
}
