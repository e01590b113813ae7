// Stand-in for JsBridge's CallBackFunction: answers a message sent from the page.
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
