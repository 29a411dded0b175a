/*
 * Callbacks for a share action: started, succeeded, failed with a throwable, or cancelled.
 */
package com.veldatix.common_library_share.utils;

public interface ShareResult {
    void onStart();

    void onSuccess();

    void onError(Throwable throwable);

    void onCancel();
}
