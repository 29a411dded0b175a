/*
 * Callback for byte progress: the total size and the bytes transferred so far.
 */
package com.veldatix.http;

public interface OkHttpProgress {
    void onProgress(long total, long current);
}
