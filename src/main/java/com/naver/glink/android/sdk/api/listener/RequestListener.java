/*
 * Callback a screen hands to Request.execute. execute reads showProgress, which is fixed at
 * construction, before it sends. onFailure does nothing unless overridden, so a listener that only
 * implements onSuccess ignores failures.
 */
package com.naver.glink.android.sdk.api.listener;

import com.android.volley.VolleyError;

/** Hears a request's answer; with showProgress, a progress dialog shows while it runs. */
public abstract class RequestListener<T> {
  public final boolean showProgress;

  public RequestListener() {
    this(false);
  }

  public RequestListener(boolean showProgress) {
    this.showProgress = showProgress;
  }

  public abstract void onSuccess(T response);

  /** The server's answer, if it gave one, and the network error, if there was one. */
  public void onFailure(T response, VolleyError error) {
  }
}
