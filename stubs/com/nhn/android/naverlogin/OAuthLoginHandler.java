// Stand-in for the Naver login SDK, a sign-in service that is not served here: hears a login's end.
package com.nhn.android.naverlogin;

import android.os.Handler;
import android.os.Message;

public abstract class OAuthLoginHandler extends Handler {
    static final int SUCCESS = 1;
    static final int FAILURE = 0;

    public abstract void run(boolean success);

    @Override
    public void handleMessage(Message msg) {
        run(msg.what == SUCCESS);
    }
}
