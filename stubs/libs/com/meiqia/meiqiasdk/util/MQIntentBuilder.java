// Stand-in for the Meiqia SDK's chat intent builder, which no registry serves: the intent opens the
// stand-in chat screen (MQChatActivity) with the client data.
package com.meiqia.meiqiasdk.util;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

public class MQIntentBuilder {
    private final Context context;
    private String customizedId;
    private HashMap<String, String> clientInfo;

    public MQIntentBuilder(Context context) {
        this.context = context;
    }

    public MQIntentBuilder setCustomizedId(String customizedId) {
        this.customizedId = customizedId;
        return this;
    }

    public MQIntentBuilder setClientInfo(HashMap<String, String> clientInfo) {
        this.clientInfo = clientInfo;
        return this;
    }

    public Intent build() {
        return new Intent(context, MQChatActivity.class).putExtra("customizedId", customizedId).putExtra("clientInfo", clientInfo);
    }
}
