// Stand-in for the Meiqia SDK's configuration, which no registry serves: the chat server can't be
// reached here, so init always reports a failure.
package com.meiqia.meiqiasdk.util;

import android.content.Context;

import com.meiqia.core.callback.OnInitCallback;

public class MQConfig {
    public static void init(Context context, String appKey, OnInitCallback callback) {
        callback.onFailure(-1, "customer service unavailable");
    }
}
