// Stand-in for the Meiqia SDK's chat screen, which no registry serves: the chat server can't be
// reached here, so the screen only says so.
package com.meiqia.meiqiasdk.util;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class MQChatActivity extends Activity {
    public static final String UNREACHABLE = "客服暂时无法连接，请稍后再试";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setText(UNREACHABLE);
        setContentView(message);
    }
}
