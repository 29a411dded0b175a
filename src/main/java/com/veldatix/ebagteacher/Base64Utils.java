/*
 * Converts between files and Base64 text: encoding is delegated to AskUtil, and decoding uses
 * Android's Base64 with DEFAULT flags and overwrites the target file with the decoded bytes.
 */
package com.veldatix.ebagteacher;

import android.util.Base64;

import com.veldatix.editor.tool.AskUtil;

import java.io.File;
import java.io.FileOutputStream;

public class Base64Utils {

    /** 文件内容转为Base64 */
    public static String encodeBase64File(String path) throws Exception {
        return AskUtil.encodeBase64File(new File(path));
    }

    /** Base64解码后写入文件 */
    public static void decoderBase64File(String base64Code, String savePath) throws Exception {
        byte[] buffer = Base64.decode(base64Code, Base64.DEFAULT);
        try (FileOutputStream out = new FileOutputStream(savePath)) {
            out.write(buffer);
        }
    }
}
