/*
 * Turns a link into an Intent and starts it: links starting with "intent:" are parsed with
 * Intent.URI_INTENT_SCHEME, and any other link becomes an ACTION_VIEW of the parsed Uri.
 */
package com.naver.glink.android.sdk.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.net.URISyntaxException;

/** Hands links that the cafe's pages don't show themselves to the apps that open them. */
public class IntentUtils {
  public static void openUrl(Context context, String url) {
    try {
      Intent intent = url.startsWith("intent:")
          ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
          : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      context.startActivity(intent);
    } catch (URISyntaxException | ActivityNotFoundException e) {
      // A malformed intent link, or a link that no app can handle, is only logged, so callers
      // never see these two exceptions.
      Log.w("IntentUtils", "cannot open " + url, e);
    }
  }
}
