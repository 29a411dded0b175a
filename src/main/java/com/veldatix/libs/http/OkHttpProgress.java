/*
 * Callback receiving the total and the running byte counts during a transfer.
 */
package com.veldatix.libs.http;

/**
 * description 进度接口
 */
public interface OkHttpProgress {
	void onProgress(long total, long sum);
}
