/*
 * Reads the Naver login state from the token and expiry that OAuthLogin stores, starts the OAuth
 * login activity, and builds a dialog whose confirm button starts that login. isLoggedIn and
 * needsRelogin split the stored-token case by its expiry. With no token, both return false.
 */
package com.naver.glink.android.sdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.naver.glink.android.sdk.R;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;

/** The Naver login that the cafe needs: its state, the login, and the dialog that asks for one. */
public class LoginUtils {
  public static boolean isLoggedIn(Context context) {
    return OAuthLogin.getInstance().getAccessToken(context) != null && !isExpired(context);
  }

  /** A login was made once, but its token has expired. */
  public static boolean needsRelogin(Context context) {
    return OAuthLogin.getInstance().getAccessToken(context) != null && isExpired(context);
  }

  private static boolean isExpired(Context context) {
    // An expiry equal to the current System.currentTimeMillis already counts as expired.
    return OAuthLogin.getInstance().getExpiresAt(context) <= System.currentTimeMillis();
  }

  public static void login(Activity activity, OAuthLoginHandler handler) {
    OAuthLogin.getInstance().startOauthLoginActivity(activity, handler);
  }

  /** A dialog whose confirm starts the login; the handler hears its end. */
  public static LoginDialog requireLogin(Activity activity, OAuthLoginHandler handler) {
    // The dialog is only built here; nothing appears until the caller calls show().
    return new LoginDialog(activity, handler);
  }

  public static class LoginDialog {
    private final AlertDialog.Builder builder;

    /**
     * Only the positive button is set here; the message and the negative button come from
     * setMessage alone.
     */
    LoginDialog(final Activity activity, final OAuthLoginHandler handler) {
      builder = new AlertDialog.Builder(activity)
          .setPositiveButton(R.string.login, (dialog, which) -> login(activity, handler));
    }

    /** The message, and what a cancel does (nothing, when null). */
    public LoginDialog setMessage(String message, DialogInterface.OnClickListener onCancel) {
      builder.setMessage(message).setNegativeButton(android.R.string.cancel, onCancel);
      return this;
    }

    public void show() {
      // Each call creates and shows a new AlertDialog from the same builder.
      builder.show();
    }
  }
}
