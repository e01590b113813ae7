// Stand-in for the Meiqia SDK's init callback, which no registry serves.
package com.meiqia.core.callback;

public interface OnInitCallback {
    void onSuccess(String clientId);

    void onFailure(int code, String message);
}
