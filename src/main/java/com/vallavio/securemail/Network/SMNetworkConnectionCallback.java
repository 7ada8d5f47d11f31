/*
 * Receives the outcome of an SMNetworkConnection on the main thread, and each call carries the tag
 * set on that connection.
 */
package com.vallavio.securemail.Network;

public interface SMNetworkConnectionCallback {
    void connectionFinished(int tag, byte[] result);

    void connectionFailed(int tag, int statusCode, String errorMessage);
}
