package com.veldatix.plugin.upload;

import com.veldatix.http.requestBody.ProgressStringRequestBody;

import okhttp3.RequestBody;

/**
 * The upload body that reports its progress: ProgressStringRequestBody under the name
 * FileUpLoadPlugin uses.
 */
class PluginProgressFileRequestBody extends ProgressStringRequestBody {

    /**
     * Package-private, so only this upload package builds it. Progress reaching the listener is
     * left to the superclass.
     */
    PluginProgressFileRequestBody(RequestBody delegate, Listener listener) {
        super(delegate, listener);
    }
}
