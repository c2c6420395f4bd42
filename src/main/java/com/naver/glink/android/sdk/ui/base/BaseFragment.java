/*
 * Every screen shares one static Otto bus. Registering in onResume and unregistering in onPause
 * means a paused screen hears no events. showError and hideError look up the error view through
 * getView, so they need the view to exist.
 */
package com.naver.glink.android.sdk.ui.base;

import android.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;
import com.squareup.otto.Bus;

/**
 * A screen of the cafe: it hears the SDK's events while it is resumed, and shows an error view
 * (error, error_message, retry in its layout) whose retry loads the article again.
 */
public class BaseFragment extends Fragment {
  public static final Bus BUS = new Bus();

  /**
   * Empty here, so retry does nothing unless a subclass overrides it.
   */
  public void loadArticle() {
  }

  public void showError(int messageId) {
    View error = getView().findViewById(R.id.error);
    ((TextView) error.findViewById(R.id.error_message)).setText(messageId);
    error.findViewById(R.id.retry).setOnClickListener(v -> loadArticle());
    error.setVisibility(View.VISIBLE);
  }

  public void hideError() {
    getView().findViewById(R.id.error).setVisibility(View.GONE);
  }

  public void postEvent(Object event) {
    BUS.post(event);
  }

  @Override
  public void onResume() {
    super.onResume();
    BUS.register(this);
  }

  @Override
  public void onPause() {
    BUS.unregister(this);
    super.onPause();
  }
}
