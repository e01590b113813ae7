// Stand-in for the Meiqia SDK's chat intent builder, which no registry serves: the chat screen is
// not part of this build, so the intent opens the app's own launcher screen with the client data.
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
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) intent = new Intent();
        return intent.putExtra("customizedId", customizedId).putExtra("clientInfo", clientInfo);
    }
}
