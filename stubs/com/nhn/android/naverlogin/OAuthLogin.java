// Stand-in for the Naver login SDK, a sign-in service that is not served here: its login signs the
// local account in at once, with a token (account:expiry) that the cafe server stand-in reads.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class OAuthLogin {
    public static final String LOCAL_ACCOUNT = "player";
    private static final long TOKEN_MILLIS = 60 * 60 * 1000L;
    private static final OAuthLogin INSTANCE = new OAuthLogin();

    private String clientId;

    public static OAuthLogin getInstance() {
        return INSTANCE;
    }

    /**
     * The secret is dropped; the real SDK uses it with the client id to get a token from Naver,
     * while here any secret leads to a sign-in.
     */
    public void init(String clientId, String clientSecret) {
        this.clientId = clientId;
    }

    /** Signs the local account in, unless init has not named a client; the handler hears which. */
    public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        if (clientId != null) {
            long expiresAt = System.currentTimeMillis() + TOKEN_MILLIS;
            preferences(activity).edit().putString("token", LOCAL_ACCOUNT + ":" + expiresAt)
                    .putLong("expiresAt", expiresAt).apply();
        }
        handler.sendEmptyMessage(clientId != null ? OAuthLoginHandler.SUCCESS : OAuthLoginHandler.FAILURE);
    }

    public String getAccessToken(Context context) {
        return preferences(context).getString("token", null);
    }

    public long getExpiresAt(Context context) {
        return preferences(context).getLong("expiresAt", 0);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("naver_login", Context.MODE_PRIVATE);
    }
}
