/*
 * Callback pair for streamed downloads: bytes on success, a string on failure.
 */
package com.misaren.hub.data;

public abstract class MisarenStreamingAPIClientCallback {
    public abstract void onSuccess(byte[] result);
    public abstract void onFailure(String result);
}
