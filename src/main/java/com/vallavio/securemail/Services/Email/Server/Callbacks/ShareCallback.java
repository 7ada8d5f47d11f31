package com.vallavio.securemail.Services.Email.Server.Callbacks;

/**
 * Answer of EmailServer.getShareID: the share, mount and parent ids of the new share, or the
 * reason it could not be created.
 */
public interface ShareCallback {
    void onSuccess(String sID, String mID, String pID);

    void onFailed(String errorMessage);
}
