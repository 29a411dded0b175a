/*
 * Uploads an image described by an ImgInfo: the file path handed to the parent post is the image's
 * uploadFilename, and the onBackgroundPreExec hook calls img.save(), which writes the resized,
 * rotated JPEG to that same path.
 */
package com.veldatix.libs.http;

import org.apache.http.entity.mime.FormBodyPart;

public class HttpImgPost extends HttpFilePost {

    public ImgInfo img;

    public HttpImgPost(String url, ImgInfo img, String input_name, String token,
            int cid, FormBodyPart[] parts) {
        super(url, img.uploadFilename, input_name, token, cid, parts);
        this.img = img;
    }

    @Override
    protected void onBackgroundPreExec() {
        img.save();

        Debug.i("saved "+img.uploadFilename);
    }
}
