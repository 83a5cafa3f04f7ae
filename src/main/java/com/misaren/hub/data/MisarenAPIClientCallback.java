/*
 * Callback passed to MisarenServiceAPIClient calls: onSuccess gets a ResponseBase, onFailure a
 * message.
 */
package com.misaren.hub.data;

import com.misaren.hub.data.model.ResponseBase;

public abstract class MisarenAPIClientCallback {
    public abstract void onSuccess(ResponseBase ResponseObject);
    public abstract void onFailure(String message);
}
