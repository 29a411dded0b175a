/*
 * Callback receiving the expected byte total and bytes transferred so far.
 */
package com.veldatix.libraryburiedpoint.utils.okhttp;

public interface OkHttpProgress {

	void onProgress(long total, long current);

}
