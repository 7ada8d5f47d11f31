package com.vallavio.securemail.Services.Email.Server.Callbacks;

/**
 * Progress of EmailServer's chunked upload. onProgress gets the bytes the server has confirmed so
 * far, onSuccess the task id returned for the last chunk.
 */
public interface UploadDataCallback {
    void onSuccess(String tID);

    void onFailed(String errorMessage);

    void onProgress(long transferred);
}
