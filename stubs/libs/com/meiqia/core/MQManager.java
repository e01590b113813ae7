// Stand-in for the Meiqia customer-service SDK's manager, which no registry serves: it keeps
// whether the chat service is open and the client online.
package com.meiqia.core;

import android.content.Context;

public class MQManager {
    private static MQManager instance;
    private boolean serviceOpen;
    private boolean clientOnline;

    public static synchronized MQManager getInstance(Context context) {
        if (instance == null) instance = new MQManager();
        return instance;
    }

    public void openMeiqiaService() {
        serviceOpen = true;
        clientOnline = true;
    }

    public void closeMeiqiaService() {
        serviceOpen = false;
    }

    public void setClientOffline() {
        clientOnline = false;
    }
}
