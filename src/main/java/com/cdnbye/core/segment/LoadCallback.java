/*
 * Receives a segment load's result: its bytes and content type, or an error text.
 */
package com.cdnbye.core.segment;

public interface LoadCallback {
    void onFailure(String error);

    void onLoaded(byte[] data, String contentType);
}
