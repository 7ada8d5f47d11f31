package com.vallavio.securemail.Services.Email.Server.Callbacks;

/**
 * Answer of EmailServer's upload request: the upload id and the parent id the chunks must carry,
 * or the reason the upload could not be started.
 */
public interface UploadCallback {
    void onSuccess(String uID, String pID);

    void onFailed(String errorMessage);
}
